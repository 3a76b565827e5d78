/*
 * Tests of the model helpers, without any screen: parsing and exporting records, decoding text and
 * images, joining addresses and reading them with both clients, scaling previews, checking that an
 * offline copy is complete, and searching offline. Most cases pair a default with the ServiceHub
 * setting that changes it, and the setting is flipped inside the test after setUp has reset it.
 */
package com.valdazo.eso_mobile

import android.graphics.Typeface
import android.text.style.StyleSpan
import android.util.Base64
import com.valdazo.eso_mobile.models.ESODataObject
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.models.combineESOUrl
import com.valdazo.eso_mobile.models.decodeESOImage
import com.valdazo.eso_mobile.models.decodeESOText
import com.valdazo.eso_mobile.models.getBitmapFromESOUrl
import com.valdazo.eso_mobile.models.importESO
import com.valdazo.eso_mobile.models.readFromESOUrl
import com.valdazo.eso_mobile.models.readFromESOUrlFuelAlt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = Stand.reset()

    @Test
    fun importParsesRecordsListsAndKeys() {
        // Records sit between the in and out markers; keys and values are trimmed, CR-LF endings
        // are accepted, list values are split on the separator, unknown keys are ignored, and a
        // repeated key keeps the last value, so id ends as b.
        val records = importESO("<--in\r\nid: a \r\nname:Первый\nmanifest: x <--!--> y \ndaughterFieldsTypes:text\n" +
                "type:group\nid:b\nunknown:z\nout-->\n<--in\ndata:d\ncache:c\nextension:png\noriginal:o/p.png\nout-->")
        assertEquals(2, records.size)
        assertEquals("b", records[0].id)
        assertEquals("Первый", records[0].name)
        assertArrayEquals(arrayOf("x", "y"), records[0].manifest)
        assertArrayEquals(arrayOf("text"), records[0].daughterFieldsTypes)
        assertEquals(listOf("d", "c", "png", "o/p.png"), records[1].let { listOf(it.data, it.cache, it.extension, it.original) })
        // Empty input gives no records, and a key line outside any record throws
        // NoSuchElementException.
        assertEquals(0, importESO("").size)
        assertTrue(runCatching { importESO("id:orphan") }.exceptionOrNull() is NoSuchElementException)

        val o = ESODataObject("a", "b", arrayOf("m1", "m2"), daughterTerms = arrayOf("t"), type = "term")
        // export() and importESO() round-trip the scalar fields and the arrays.
        val back = importESO(o.export()).single()
        assertEquals(listOf("a", "b", "term"), listOf(back.id, back.name, back.type))
        assertArrayEquals(arrayOf("m1", "m2"), back.manifest)
        assertArrayEquals(arrayOf("t"), back.daughterTerms)
    }

    @Test
    fun catalogTextAndImagesAreDecoded() {
        val text = decodeESOText("%3Cb%3E%D0%93%D1%80%D0%B0%D0%BD%D0%B8%D1%82%3C%2Fb%3E+%D0%B8+%D0%B1%D0%B0%D0%B7%D0%B0%D0%BB%D1%8C%D1%82")
        // The expected result is plain text with one bold span over characters 0 to 6.
        assertEquals("Гранит и базальт", text.toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals(0 to 6, text.getSpanStart(bold) to text.getSpanEnd(bold))

        val png = File(Stand.www, "reference.example/_cache/geo/2.png").readBytes()
        // A PNG encoded as Base64 decodes to a bitmap of the file's own size, 32 by 24.
        val image = decodeESOImage(Base64.encodeToString(png, Base64.DEFAULT))!!
        assertEquals(32 to 24, image.width to image.height)
    }

    @Test
    fun bothClientsReadBodiesAndFailuresTheirOwnWay() {
        val url = combineESOUrl("http://reference.example/eso/data", "geo", "roots.txt")
        assertEquals("http://reference.example/eso/data/geo/roots.txt", url)
        // Parts are joined with a slash and nothing is removed, so a trailing slash gives a double
        // one.
        assertEquals("http://x//y", combineESOUrl("http://x/", "y"))
        val body = File(Stand.www, "reference.example/eso/data/geo/roots.txt").readText()
        val missing = "http://reference.example/eso/data/geo/absent.txt"

        assertEquals(body, readFromESOUrl(url))
        // With network optimization on, a missing file still returns a body, one that contains
        // 404; with it off, the same address gives an empty string.
        assertTrue(readFromESOUrl(missing).contains("404"))
        assertEquals(body, readFromESOUrlFuelAlt(url))

        ServiceHub.enableNetworkOptimization = false
        assertEquals(body, readFromESOUrl(url))
        assertEquals("", readFromESOUrl(missing))
    }

    @Test
    fun previewBitmapIsScaledDownWhenCompressionIsOn() {
        val url = "http://reference.example/_cache/geo/2-original.png"
        assertEquals(64, getBitmapFromESOUrl(url)!!.width)
        ServiceHub.useImageCompression = true
        // Compression scales the preview down, here from a width of 64 to 8.
        assertEquals(8, getBitmapFromESOUrl(url)!!.width)
    }

    @Test
    fun offlineCopyExistsOnlyWhenEveryListedFileIsThere() {
        val geo = ESODataObject("geo")
        // The copy counts only when every listed file is present and nothing else is: an extra
        // file or a deleted listed file each make the check false.
        assertFalse(ServiceHub.offlineESOExists(Stand.app, geo))
        Stand.offlineCopy()
        assertTrue(ServiceHub.offlineESOExists(Stand.app, geo))
        val dir = File(Stand.app.getExternalFilesDir(null), "data/geo")
        File(dir, "extra.txt").writeText("x")
        assertFalse(ServiceHub.offlineESOExists(Stand.app, geo))
        File(dir, "extra.txt").delete()
        File(dir, "roots.txt").delete()
        assertFalse(ServiceHub.offlineESOExists(Stand.app, geo))
    }

    @Test
    fun offlineSearchMatchesNamesAndKeepsItsCache() {
        Stand.offlineCopy()
        val reader = ESOMemoryReader()
        reader.storage = Stand.app.getExternalFilesDir(null)
        // Only one record, a term with id 1, has a name that matches the query.
        val found = reader.searchESO(ESODataObject("geo", data = "гран"))
        assertEquals(listOf("1" to "term"), found.map { it.id to it.type })
        // The search still works after search.txt is deleted, so the reader relies on what it read
        // in the first call; an empty query matches all six records.
        File(reader.storage, "data/geo/search.txt").delete()
        assertEquals(6, reader.searchESO(ESODataObject("geo", data = "")).size)
    }
}
