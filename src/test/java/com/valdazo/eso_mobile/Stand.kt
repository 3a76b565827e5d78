package com.valdazo.eso_mobile

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.valdazo.eso_mobile.dummy.ESODummyReader
import com.valdazo.eso_mobile.models.ServiceHub
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files

/**
 * What the tests share: the stand-in catalog server of stubs/ on a copy of its folder that a test
 * may change (the JVM reaches it as its proxy), ServiceHub's state as at a start, the network kind,
 * and waiting for the app's background tasks.
 */
object Stand {
    val www: File = Files.createTempDirectory("www").toFile().also { File("stubs/www").copyRecursively(it) }

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/CatalogServer.java", "0", www.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val port = server.inputStream.bufferedReader().readLine().substringAfter("127.0.0.1:").substringBefore(",")
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port)
    }

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** ServiceHub as a fresh start of the app leaves it, before initialize. */
    fun reset() {
        ServiceHub.wiFiAvailable = false
        ServiceHub.mobileNetworkAvailable = false
        ServiceHub.enableDebugResources = false
        ServiceHub.errorMessages.clear()
        ServiceHub.updateListOnStart = false
        ServiceHub.useExternalMemory = false
        ServiceHub.useImageCompression = false
        ServiceHub.esoList = arrayOf()
        ServiceHub.esoListChanged = true
        ServiceHub.reader = ESODummyReader()
        ServiceHub.esoStack.clear()
        ServiceHub.enableNetworkOptimization = true
        ServiceHub.loadImagesAsync = true
        ServiceHub.incrementalUpdate = true
        ServiceHub.useOfflineWhenPossible = true
    }

    /** The device's network: a NetworkCapabilities transport, or null for none. */
    fun network(transport: Int?) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        if (transport == null) {
            shadowOf(cm).setDefaultNetworkActive(false)
        } else {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The texts of a container's direct children that show text. */
    fun texts(group: ViewGroup): List<String> =
        (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<TextView>()
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** Serves the catalog's files under the app's storage, as a finished download leaves them. */
    fun offlineCopy(id: String = "geo") {
        val dir = File(app.getExternalFilesDir(null), "data/$id")
        File(www, "reference.example/eso/data/$id").copyRecursively(dir, overwrite = true)
    }
}
