/*
 * Tests of the list screen, one block of views per catalog, under different network states and
 * offline copies. blocks() builds the screen and cuts its children into blocks, and Blocks names
 * the seven views in each. The checks cover which source checkboxes are checked and enabled, the
 * labels of the open and download buttons, and the info text. They also cover what the buttons
 * leave in ServiceHub, the reader and the screen stack, and the intents they start. Settings
 * changed on ServiceHub between two builds take effect on the next build.
 */
package com.valdazo.eso_mobile

import android.net.NetworkCapabilities
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.valdazo.eso_mobile.activities.ActivityDownload
import com.valdazo.eso_mobile.activities.ActivityESO
import com.valdazo.eso_mobile.activities.ActivityESOList
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.ServiceHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    @Before
    fun setUp() = Stand.reset()

    private fun blocks(): List<List<android.view.View>> {
        val activity = Robolectric.buildActivity(ActivityESOList::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.esoList)
        // Every catalog contributes seven children in the order Blocks reads them, so the list is
        // cut into chunks of seven; a different count per block would shift every block after the
        // first.
        return (0 until list.childCount).map { list.getChildAt(it) }.chunked(7)
    }

    @Test
    fun oneBlockPerCatalogOnMobileNetwork() {
        val blocks = blocks()
        assertEquals(1, blocks.size)
        val b = Blocks(blocks[0])
        assertEquals("Справочник горных пород", b.title.text)
        assertEquals("Описания горных пород с иллюстрациями и паспортами образцов", b.description.text)
        // Without an offline copy only the online source can be chosen.
        assertTrue(b.online.isChecked && b.online.isEnabled)
        assertFalse(b.offline.isChecked || b.offline.isEnabled)
        assertEquals("Открыть онлайн-версию ЭСО", b.open.text)
        assertTrue(b.download.isEnabled)
        assertEquals("WiFi-соединение отсутствует. Для онлайн-версии и скачивания ЭСО будет использована мобильная связь.\n" +
                "Офлайн-версия ЭСО не найдена на вашем устройстве.", b.info.text)

        // Opening online selects the network reader, puts the catalog record alone on the stack,
        // and starts ActivityESO with its id.
        b.open.performClick()
        assertTrue(ServiceHub.reader is ESONetworkReader)
        assertEquals("catalog", ServiceHub.esoStack.single().type)
        val started = shadowOf(Stand.app).nextStartedActivity
        assertEquals(ActivityESO::class.java.name, started.component!!.className)
        assertEquals("geo", started.getStringExtra("cid"))

        b.download.performClick()
        val downloading = shadowOf(Stand.app).nextStartedActivity
        assertEquals(ActivityDownload::class.java.name, downloading.component!!.className)
        assertEquals("Справочник горных пород", downloading.getStringExtra("cname"))
    }

    @Test
    fun excludedCatalogsShowOnlyWithDebugResources() {
        // The second catalog is listed only while enableDebugResources is on.
        ServiceHub.enableDebugResources = true
        assertEquals(listOf("Справочник горных пород", "Тестовый ЭСО"), blocks().map { Blocks(it).title.text })
    }

    @Test
    fun noNetworkAndNoOfflineCopyLeavesNothingToOpen() {
        Stand.network(null)
        val b = Blocks(blocks()[0])
        // With no connection and no copy nothing can be chosen, and the open button falls back to
        // the offline label.
        assertFalse(b.online.isEnabled || b.offline.isEnabled || b.open.isEnabled || b.download.isEnabled)
        assertEquals("Открыть офлайн-версию ЭСО", b.open.text)
        assertEquals("Соединение с сетью Интернет отсутствует. Онлайн-версия ЭСО недоступна.\n" +
                "Офлайн-версия ЭСО не найдена на вашем устройстве.", b.info.text)
    }

    @Test
    fun offlineCopyIsPreferredOnlyWhenTheSettingSaysSo() {
        Stand.network(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi together with a copy selects offline by default, the info text is empty, and the
        // download button offers to update the copy.
        Stand.offlineCopy()
        var b = Blocks(blocks()[0])
        assertTrue(b.offline.isChecked && !b.online.isChecked)
        assertEquals("Открыть офлайн-версию ЭСО", b.open.text)
        assertEquals("Обновить офлайн-версию ЭСО", b.download.text)
        assertEquals("", b.info.text.toString())
        b.open.performClick()
        // Opening the offline source selects the memory reader.
        assertTrue(ServiceHub.reader is ESOMemoryReader)

        // With the preference off, online is checked instead, but offline stays enabled; checking
        // it unchecks online and relabels the open button.
        ServiceHub.useOfflineWhenPossible = false
        b = Blocks(blocks()[0])
        assertTrue(b.online.isChecked && b.offline.isEnabled && !b.offline.isChecked)
        b.offline.performClick()
        assertTrue(b.offline.isChecked && !b.online.isChecked)
        assertEquals("Открыть офлайн-версию ЭСО", b.open.text)
    }

    private class Blocks(views: List<android.view.View>) {
        val title = views[0] as android.widget.TextView
        val description = views[1] as android.widget.TextView
        val online = views[2] as CheckBox
        val offline = views[3] as CheckBox
        val open = views[4] as Button
        val download = views[5] as Button
        val info = views[6] as android.widget.TextView
    }
}
