package com.valdazo.eso_mobile

import android.widget.LinearLayout
import android.widget.TextView
import com.valdazo.eso_mobile.activities.ActivityESOList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start with Robolectric as its host (README): the JVM reaches the catalog servers through
 * the stand-in in stubs/, whose port is given as -Deso.proxyPort; the launcher activity is started and
 * what its list screen shows is printed. Not part of the test run: run it by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", System.getProperty("eso.proxyPort", "8080"))
        val activity = Robolectric.buildActivity(ActivityESOList::class.java).setup().get()
        println("== ${activity.title}")
        val list = activity.findViewById<LinearLayout>(R.id.esoList)
        for (i in 0 until list.childCount) {
            val text = (list.getChildAt(i) as TextView).text
            if (text.isNotEmpty()) println(text)
        }
    }
}
