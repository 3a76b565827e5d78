/*
 * Robolectric tests of the catalog screen, reached the way a user reaches it: open() clicks the
 * first catalog's open button on the list screen and starts ActivityESO with the intent the list
 * recorded. The extension helpers read the labels of the groups, terms and field containers, and
 * click an entry by its exact label. Each test walks down the levels, checking what each level
 * shows, then presses back to check that each press undoes one step. Online browsing, search and
 * the offline copy share the same walk, so the screen is expected to show the same tree from
 * either source.
 */
package com.valdazo.eso_mobile

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import com.valdazo.eso_mobile.activities.ActivityESO
import com.valdazo.eso_mobile.activities.ActivityESOList
import com.valdazo.eso_mobile.models.ServiceHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogScreenTest {
    /**
     * Runs before each test, so that no test sees ServiceHub state, such as the screen stack or
     * reader, left over from another.
     */
    @Before
    fun setUp() = Stand.reset()

    /** Opens the catalog from the list screen as a user does, online or from the offline copy. */
    private fun open(): ActivityESO {
        val list = Robolectric.buildActivity(ActivityESOList::class.java).setup().get()
        // Each catalog block on the list screen takes seven views (see ListScreenTest.Blocks), so
        // child 4 is the open button of the first block.
        list.findViewById<LinearLayout>(R.id.esoList).getChildAt(4).performClick()
        // The list screen starts ActivityESO through the application, so the request is read from
        // the application's shadow; passing that same intent on keeps its cid extra.
        val intent = shadowOf(Stand.app).nextStartedActivity
        return Robolectric.buildActivity(ActivityESO::class.java, intent).setup().get()
    }

    private fun ActivityESO.groups() = Stand.texts(findViewById(R.id.esoGroups))
    private fun ActivityESO.terms() = Stand.texts(findViewById(R.id.esoTerms))
    private fun ActivityESO.data() = findViewById<LinearLayout>(R.id.esoData)
    /**
     * first() throws NoSuchElementException when no child has exactly this label, so a renamed or
     * absent entry fails the test at the click; the cast requires every child of the box to be a
     * TextView.
     */
    private fun ActivityESO.click(group: Int, text: String) {
        val box = findViewById<LinearLayout>(group)
        (0 until box.childCount).map { box.getChildAt(it) as TextView }.first { it.text.toString() == text }.performClick()
    }

    /** Walks down to the term with the three kinds of field, checking each level. */
    private fun ActivityESO.walkToGranite() {
        // At the root the title is the catalog name and only the two top groups are shown.
        assertEquals("Справочник горных пород", title)
        assertEquals(listOf("Магматические породы", "Осадочные породы"), groups())
        click(R.id.esoGroups, "Магматические породы")
        // A group shows its subgroups and its own terms side by side: one subgroup and one term
        // here.
        assertEquals(listOf("Интрузивные породы"), groups())
        assertEquals(listOf("Базальт"), terms())
        click(R.id.esoGroups, "Интрузивные породы")
        // The subgroup has no groups below it, so the groups box is hidden and only its terms
        // remain.
        assertEquals(View.GONE, findViewById<LinearLayout>(R.id.esoGroups).visibility)
        click(R.id.esoTerms, "Гранит")
        assertEquals("Гранит", title)
        // Five labels for three fields: a heading and text, a caption above the image, and a
        // caption followed by the document button's label.
        assertEquals(listOf("Описание", "Гранит — полнокристаллическая порода из кварца, полевого шпата и слюды.",
                "Фотография образца", "Паспорт образца", "Открыть документ \"Паспорт образца\""), Stand.texts(data()))
        val image = (0 until data().childCount).map { data().getChildAt(it) }.filterIsInstance<ImageView>().single()
        // The preview image is set after the screen is built, so the walk holds until the drawable
        // is present.
        Stand.waitFor { image.drawable != null }
    }

    /**
     * All field views, including the image and the button, which the label list leaves out.
     */
    private fun ActivityESO.fieldViews() = (0 until data().childCount).map { data().getChildAt(it) }

    @Test
    fun onlineCatalogShowsGroupsTermsAndFieldsAndStepsBack() {
        val activity = open()
        activity.walkToGranite()
        activity.fieldViews().filterIsInstance<ImageView>().single().performClick()
        // Tapping the preview opens the full-size image, not the preview it displays.
        assertEquals("http://reference.example/_cache/geo/2-original.png", shadowOf(activity).nextStartedActivity.dataString)
        activity.fieldViews().filterIsInstance<Button>().single().performClick()
        assertEquals("http://reference.example/_cache/geo/3.pdf", shadowOf(activity).nextStartedActivity.dataString)

        // Four presses undo the four steps: term, subgroup, group, then the root itself, which
        // finishes the screen and leaves the stack empty.
        activity.onBackPressed()
        assertEquals(listOf("Гранит"), activity.terms())
        activity.onBackPressed()
        assertEquals(listOf("Базальт"), activity.terms())
        activity.onBackPressed()
        assertEquals(listOf("Магматические породы", "Осадочные породы"), activity.groups())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(ServiceHub.esoStack.isEmpty())
    }

    @Test
    fun unnamedFieldShowsOnlyItsText() {
        val activity = open()
        activity.click(R.id.esoGroups, "Осадочные породы")
        activity.click(R.id.esoTerms, "Песчаник")
        // A field without a name gets no heading, so its text is the only label.
        assertEquals(listOf("Песчаник — обломочная порода из сцементированного песка."), Stand.texts(activity.data()))
    }

    @Test
    fun searchShowsMatchesAndBackReturns() {
        val activity = open()
        // The search box lives in the options menu, so it is taken from the shadow's menu.
        val search = shadowOf(activity).optionsMenu.findItem(R.id.search_bar).actionView as SearchView
        // The upper-case query still finds the lower-case group names, and groups from both levels
        // appear together; no term matches, so the terms box is hidden.
        search.setQuery("ПОР", true)
        assertEquals("Результаты поиска: ПОР", activity.title)
        assertEquals(listOf("Магматические породы", "Осадочные породы", "Интрузивные породы"), activity.groups())
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.esoTerms).visibility)
        // A second query on the results screen becomes a level of its own, which is why three
        // presses after the term get back to the root below.
        search.setQuery("гран", true)
        assertEquals(listOf("Гранит"), activity.terms())
        activity.click(R.id.esoTerms, "Гранит")
        assertEquals(5, Stand.texts(activity.data()).size)
        activity.onBackPressed()
        assertEquals(listOf("Гранит"), activity.terms())
        activity.onBackPressed()
        activity.onBackPressed()
        assertEquals("Справочник горных пород", activity.title)
    }

    @Test
    fun offlineCopyIsBrowsedFromStorage() {
        // No connection plus an offline copy, so the list screen opens the catalog from storage;
        // ServiceHub.loadImagesAsync is turned off for this test.
        Stand.network(null)
        Stand.offlineCopy()
        ServiceHub.loadImagesAsync = false
        val activity = open()
        activity.walkToGranite()
        val storage = Stand.app.getExternalFilesDir(null)!!.path
        activity.fieldViews().filterIsInstance<ImageView>().single().performClick()
        val image = shadowOf(activity).nextStartedActivity
        // Offline, the preview opens the stored original as a file URI with an image type.
        assertEquals("file://$storage/data/geo/original-2.png", image.dataString)
        assertEquals("image/*", image.type)
        activity.fieldViews().filterIsInstance<Button>().single().performClick()
        // The document intent is carried inside the started intent under EXTRA_INTENT, so it is
        // unwrapped before its URI and PDF type are checked.
        val document = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertNotNull(document)
        assertEquals("file://$storage/data/geo/document-3.pdf", document!!.dataString)
        assertEquals("application/pdf", document.type)
    }
}
