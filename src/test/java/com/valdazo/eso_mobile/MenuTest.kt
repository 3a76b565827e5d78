/*
 * Tests of the options menu on the list and catalog screens: refresh, settings, error report,
 * help, info, home and up. list() builds the list screen, and catalog() builds the catalog screen
 * directly after seeding ServiceHub the way the list's open button leaves it. Menu clicks go
 * through the activity shadow, and started screens are read as the next started intent. The error
 * report and help screens are also built on their own to check what they show and start, and the
 * info dialog is read through its fragment tag.
 */
package com.valdazo.eso_mobile

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valdazo.eso_mobile.activities.ActivityError
import com.valdazo.eso_mobile.activities.ActivityESO
import com.valdazo.eso_mobile.activities.ActivityESOList
import com.valdazo.eso_mobile.activities.ActivityHelp
import com.valdazo.eso_mobile.activities.ActivityOptions
import com.valdazo.eso_mobile.models.ESODataObject
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.ESO_NETWORK_ADDRESS_HELP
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Before
    fun setUp() = Stand.reset()

    private fun list() = Robolectric.buildActivity(ActivityESOList::class.java).setup().get()

    private fun catalog(): ActivityESO {
        // Initialization, the network reader and a one-record stack holding the root catalog are
        // what the list's open button leaves in ServiceHub (see ListScreenTest).
        ServiceHub.initialize(Stand.app)
        ServiceHub.reader = ESONetworkReader()
        ServiceHub.esoStack.add(ESODataObject("geo", "Справочник горных пород", type = "catalog"))
        val intent = Intent(Stand.app, ActivityESO::class.java).putExtra("cid", "geo")
        return Robolectric.buildActivity(ActivityESO::class.java, intent).setup().get()
    }

    /**
     * Only the first label, which is the first catalog's title.
     */
    private fun titles(activity: ActivityESOList) = Stand.texts(activity.findViewById<LinearLayout>(R.id.esoList)).take(1)

    @Test
    fun refreshRereadsTheListFromTheServer() {
        // A stored list in the app's files directory is shown first, so refreshing can be seen to
        // replace it with the server's list.
        File(Stand.app.getExternalFilesDir(null), "eso-list.txt").writeText("<--in\nid:kept\nname:Сохранённый\nout-->")
        val activity = list()
        assertEquals(listOf("Сохранённый"), titles(activity))
        assertTrue(shadowOf(activity).optionsMenu.findItem(R.id.action_refresh).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        assertEquals(listOf("Справочник горных пород"), titles(activity))
        assertEquals("Список ЭСО обновлен", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshIsRefusedAndHelpDisabledWithoutConnection() {
        Stand.network(null)
        val activity = list()
        val menu = shadowOf(activity).optionsMenu
        // Without a connection, refresh is hidden and help is disabled, and search and home are
        // never shown on the list screen.
        assertFalse(menu.findItem(R.id.action_refresh).isVisible)
        assertFalse(menu.findItem(R.id.action_help).isEnabled)
        assertFalse(menu.findItem(R.id.search_bar).isVisible || menu.findItem(R.id.action_home).isVisible)
        // The click is forced anyway, and it must be refused with a toast, leaving the list
        // unchanged.
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        assertEquals("Невозможно обновить список ЭСО, так как соединение с сетью Интернет отсутствует", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Справочник горных пород"), titles(activity))
    }

    private fun started(activity: android.app.Activity, id: Int): Intent {
        shadowOf(activity).clickMenuItem(id)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun settingsReportAndHelpOpenTheirScreens() {
        // Both screens give the settings, report and help items the same targets.
        for (activity in listOf(list(), catalog())) {
            assertEquals(ComponentName(Stand.app, ActivityOptions::class.java), started(activity, R.id.action_settings).component)
            val report = started(activity, R.id.action_report)
            assertEquals(ComponentName(Stand.app, ActivityError::class.java), report.component)
            val help = started(activity, R.id.action_help)
            assertEquals(ComponentName(Stand.app, ActivityHelp::class.java), help.component)
        }

        // Reads the TextView inside the ScrollView that ActivityError sets as its content.
        fun reportText() = ((Robolectric.buildActivity(ActivityError::class.java).setup().get()
                .window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup)
                .getChildAt(0) as TextView).text.toString()
        assertEquals("Ошибок не зарегистрировано", reportText())
        ServiceHub.error("Ошибка загрузки картинки 'x'")
        ServiceHub.error("второй сбой")
        // Each entry gets a prefix of three two-digit groups joined by hyphens and a colon, and
        // the entries are joined by a newline in the order they were logged.
        assertTrue(reportText().matches(Regex("\\d\\d-\\d\\d-\\d\\d: Ошибка загрузки картинки 'x'\n\\d\\d-\\d\\d-\\d\\d: второй сбой")))

        // The help screen only starts a viewer on the help address and finishes itself at once.
        val helpScreen = Robolectric.buildActivity(ActivityHelp::class.java).setup().get()
        val viewer = shadowOf(helpScreen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(ESO_NETWORK_ADDRESS_HELP, viewer.dataString)
        assertTrue(helpScreen.isFinishing)
    }

    @Test
    fun infoShowsTheVersionDialog() {
        val activity = list()
        shadowOf(activity).clickMenuItem(R.id.action_info)
        // Idling the main looper commits the fragment transaction, so the dialog exists and shows
        // before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("info-dialog") as DialogFragment
        val dialog = fragment.dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(ShadowDialog.getLatestDialog(), dialog)
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("ЭСО для Android\n\nверсия 0.1\nОпубликовано в 2026 году\n\nГЕОФОНД\nИНФОЦЕНТР ГЕОЛОГИИ", message)
        // The positive button closes the dialog once the looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun homeLeavesTheCatalogAndUpStepsBack() {
        var activity = catalog()
        val label = { v: android.view.View -> (v as TextView).text.toString() }
        val groups = activity.findViewById<LinearLayout>(R.id.esoGroups)
        groups.getChildAt(0).performClick()
        // Up undoes one step, back to the root groups, and leaves the screen open.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals("Магматические породы", label(groups.getChildAt(0)))
        assertFalse(activity.isFinishing)

        groups.getChildAt(0).performClick()
        assertEquals(2, ServiceHub.esoStack.size)
        // After two levels, home clears the whole stack and finishes the screen.
        shadowOf(activity).clickMenuItem(R.id.action_home)
        assertTrue(ServiceHub.esoStack.isEmpty())
        assertTrue(activity.isFinishing)
        // The catalog screen never shows the refresh item.
        assertFalse(shadowOf(activity).optionsMenu.findItem(R.id.action_refresh).isVisible)
    }
}
