/*
 * Tests of callESO on a plain Activity: when the list screen can be resolved it is launched as a
 * launcher entry, and otherwise no activity starts and a dialog offers a link to download the app.
 */
package com.valdazo.eso_mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.widget.TextView
import com.valdazo.eso_mobile.activities.ActivityESOList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EsoCallTest {
    /**
     * A bare Activity hosts the call, so nothing from the app's own screens takes part.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun installedAppIsLaunched() {
        activity.callESO()
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(Stand.app, ActivityESOList::class.java), launch.component)
        assertEquals(setOf(android.content.Intent.CATEGORY_LAUNCHER), launch.categories)
    }

    @Test
    fun missingAppGetsTheDownloadDialog() {
        // Removing the list activity from the shadow package manager makes the app look
        // uninstalled.
        shadowOf(Stand.app.packageManager).removeActivity(ComponentName(Stand.app, ActivityESOList::class.java))
        activity.callESO()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Приложение ЭСО не установлено!", shadowOf(dialog).title)
        val link = shadowOf(dialog).view as TextView
        assertEquals("Скачать приложение ЭСО можно с этой страницы", link.text.toString())
        // The dialog's text must carry exactly one URL span, the download link.
        val span = (link.text as android.text.Spanned).getSpans(0, link.text.length, android.text.style.URLSpan::class.java).single()
        assertEquals("https://geo-institute.example/ru/info/el_sprav/mobile/", span.url)
    }
}
