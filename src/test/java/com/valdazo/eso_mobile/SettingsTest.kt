/*
 * Drives the options screen under Robolectric against ServiceHub and the files the app keeps in
 * its external files folder. Each test starts from Stand.reset and ServiceHub.initialize, then
 * builds ActivityOptions, clicks its views and checks both the widgets and ServiceHub's fields.
 * Checkbox clicks must reach settings.txt and come back on the next initialize. The other tests
 * cover the text-size spinner, removal of offline copies, and the app-update offer, which depends
 * on the version file served from Stand.www and on having a connection.
 */
package com.valdazo.eso_mobile

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.valdazo.eso_mobile.activities.ActivityOptions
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Read anew on each use; the !! makes a test fail at once if the app has no external files
     * folder.
     */
    private val storage get() = Stand.app.getExternalFilesDir(null)!!

    @Before
    fun setUp() {
        // Reset must come first: initialize reads the settings and the list into ServiceHub, and
        // the reset gives it the same start in every test.
        Stand.reset()
        ServiceHub.initialize(Stand.app)
    }

    private fun screen() = Robolectric.buildActivity(ActivityOptions::class.java).setup().get()

    /**
     * Same order as the lines of settings.txt, so the list can be checked against the file entry
     * by entry.
     */
    private fun flags() = listOf(ServiceHub.updateListOnStart, ServiceHub.useExternalMemory, ServiceHub.useImageCompression,
            ServiceHub.loadImagesAsync, ServiceHub.incrementalUpdate, ServiceHub.enableNetworkOptimization, ServiceHub.useOfflineWhenPossible)

    @Test
    fun eachCheckboxIsSavedAndReadBackAtStart() {
        val activity = screen()
        assertTrue(activity.findViewById<CheckBox>(R.id.mobileNetworkCheckBox).isChecked)
        assertFalse(activity.findViewById<CheckBox>(R.id.wiFiCheckBox).isChecked)
        // no memory card here, so that box is disabled
        assertFalse(activity.findViewById<CheckBox>(R.id.saveToExternalStorage).isEnabled)
        // useExternalMemory's box is left out because it is disabled here.
        for (id in listOf(R.id.updateESOListOnLaunch, R.id.loadCoverImages, R.id.useAsyncImageLoading,
                R.id.useSmartUpdate, R.id.useAdvancedConnection, R.id.useOfflineESOIfAvailable)) {
            activity.findViewById<CheckBox>(id).performClick()
        }
        // Compared with the values Stand.reset sets (false, false, false, true, true, true, true),
        // every entry but useExternalMemory is flipped, one per clicked box.
        val saved = listOf(true, false, true, false, false, false, false)
        assertEquals(saved, flags())
        // One name:digit line per flag, 1 for true and 0 for false, with no newline after the
        // last.
        assertEquals("updateListOnStart:1\nuseExternalMemory:0\nuseImageCompression:1\nloadImagesAsync:0\n" +
                "incrementalUpdate:0\nenableNetworkOptimization:0\nuseOfflineWhenPossible:0", File(storage, "settings.txt").readText())

        // A second reset and initialize, as at a new start, must take the flags from the file
        // written above.
        Stand.reset()
        ServiceHub.initialize(Stand.app)
        assertEquals(saved, flags())
        // the list was read with the plain connection that the settings chose
        assertEquals(listOf("geo", "test"), ServiceHub.esoList.map { it.id })
        val again = screen()
        assertTrue(again.findViewById<CheckBox>(R.id.updateESOListOnLaunch).isChecked)
        assertFalse(again.findViewById<CheckBox>(R.id.useSmartUpdate).isChecked)
    }

    @Test
    fun textSizeChoiceIsShownDisabledAndHidden() {
        // Set before the screen is built, so the spinner shows this choice from its creation.
        ServiceHub.dataTextSize = 2
        val spinner = screen().findViewById<Spinner>(R.id.spinnerTextSize)
        assertEquals("Размер текста: большой", spinner.selectedItem)
        assertFalse(spinner.isEnabled)
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun removeLocalCopiesDeletesThemAndRereadsTheList() {
        Stand.offlineCopy()
        // Cleared first, so that only the button's click can make the later check true.
        ServiceHub.esoListChanged = false
        val activity = screen()
        val button = activity.findViewById<Button>(R.id.buttonRemoveLocalESOs)
        button.performClick()
        assertFalse(File(storage, "data/geo").exists())
        assertEquals("Оффлайн-версии всех ЭСО удалены", ShadowToast.getTextOfLatestToast())
        // With the copies gone, the button cannot be pressed again.
        assertFalse(button.isEnabled)
        assertTrue(ServiceHub.esoListChanged)
        assertFalse(ServiceHub.offlineESOExists(Stand.app, ServiceHub.esoList[0]))
    }

    @Test
    fun newerVersionOnTheSiteOffersTheUpdate() {
        val activity = screen()
        val info = activity.findViewById<TextView>(R.id.infoUpdateBox)
        // The version text in Stand.www's version file makes the screen show this offer and the
        // update button.
        assertEquals("Доступна новая версия приложения (0.2)", info.text)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.buttonUpdateApp).visibility)

        activity.findViewById<Button>(R.id.buttonUpdateAppWeb).performClick()
        assertEquals("http://reference-site.example/eso/eso-mobile.apk", shadowOf(activity).nextStartedActivity.dataString)

        // The download runs in the background, so the main looper is run until an activity is
        // started on the application, and also keeps that intent.
        activity.findViewById<Button>(R.id.buttonUpdateApp).performClick()
        var install: android.content.Intent? = null
        Stand.waitFor { shadowOf(Stand.app).nextStartedActivity?.also { install = it } != null }
        // the installer is granted a read of the downloaded file through the app's provider
        assertEquals("content://com.valdazo.eso_mobile.fileprovider/update/eso-mobile.apk", install!!.dataString)
        assertTrue(install!!.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val apk = File(storage, "eso-mobile.apk")
        // The downloaded file must match the served file byte for byte.
        assertTrue(File(Stand.www, "reference-site.example/eso/eso-mobile.apk").readBytes().contentEquals(apk.readBytes()))
    }

    @Test
    fun unreadableVersionOnTheSiteOffersNoUpdate() {
        // Stand.www is created once and shared by all tests, so the original text is kept and
        // written back in finally even when the assertion fails.
        val version = File(Stand.www, "reference-site.example/eso/eso-version.txt")
        val text = version.readText()
        // A record whose data value is not a version number, so no update is offered.
        version.writeText("<--in\ndata:скоро\nout-->")
        try {
            assertEquals(View.GONE, screen().findViewById<Button>(R.id.buttonUpdateApp).visibility)
        } finally {
            version.writeText(text)
        }
    }

    @Test
    fun noUpdateOfferWithoutConnection() {
        Stand.network(null)
        // The flag is cleared after setUp's initialize and the device network is made inactive, so
        // the screen finds no connection of either kind.
        ServiceHub.mobileNetworkAvailable = false
        val activity = screen()
        assertEquals("", activity.findViewById<TextView>(R.id.infoUpdateBox).text.toString())
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.buttonUpdateApp).visibility)
    }
}
