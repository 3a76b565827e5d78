/*
 * Holds app-wide settings and shared state in one singleton, and builds the list of available ESO
 * entries at startup. initialize loads preferences, then probes connectivity, then creates or
 * reads the list file, so createReadESOList sees the network flags just set. The list file is
 * filled from the network or a bundled asset, or kept as it is, and getESOList parses it into
 * esoList through importESO. offlineESOExists checks a downloaded entry by comparing the file
 * count in its directory with its manifest.
 */
package com.valdazo.eso_mobile.models

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.widget.Toast

import com.valdazo.eso_mobile.dummy.ESODummyReader
import com.valdazo.eso_mobile.services.ESOSettings

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

object ServiceHub {

    var wiFiAvailable = false
    var mobileNetworkAvailable = false
    var dataTextSize: Int = 0
    var enableDebugResources = false
    /**
     * Each entry carries the HH-mm-ss prefix added by error, and the shown code only adds to this
     * list.
     */
    var errorMessages = mutableListOf<String>()
    var updateListOnStart: Boolean = false
    var useExternalMemory: Boolean = false
    var useImageCompression: Boolean = false

    var esoList = arrayOf<ESODataObject>()
    var esoListChanged = true

    var reader: IESOReader = ESODummyReader()
    var esoStack = ArrayDeque<ESODataObject>()

    var enableNetworkOptimization = true
    var loadImagesAsync = true
    var incrementalUpdate = true
    var useOfflineWhenPossible = true

    val textSizes = arrayOf(
            "Размер текста: маленький",
            "Размер текста: обычный",
            "Размер текста: большой")

    fun error(e: String) {
        val time = getTime()
        errorMessages.add("$time: $e")
    }

    private fun getTime(): String {
        // Hyphens are used instead of colons and there is no date part, so a time looks like
        // 14-05-09 whatever the day.
        val dateFormat = SimpleDateFormat("HH-mm-ss")
        return dateFormat.format(Date())
    }

    fun log(m: String) {
        Log.i("ESO-DEBUG", m)
    }

    fun initialize(context: Context) {
        ESOSettings.loadPreferences(context)
        checkNetworkConnection(context)
        createReadESOList(context)
    }

    private fun checkNetworkConnection(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 23 the legacy NetworkInfo type is compared; from 23 on, the transports of the
        // active network are checked. With no active network, both flags keep their earlier
        // values.
        if (Build.VERSION.SDK_INT < 23) {
            val ni = cm.activeNetworkInfo
            if (ni != null) {
                wiFiAvailable = ni.isConnected && (ni.type == ConnectivityManager.TYPE_WIFI)
                mobileNetworkAvailable = ni.isConnected && (ni.type == ConnectivityManager.TYPE_MOBILE)
            }
        } else {
            val n = cm.activeNetwork
            if (n != null) {
                val nc = cm.getNetworkCapabilities(n)
                // Both flags come from the same capabilities, so a network reporting both
                // transports sets both to true.
                mobileNetworkAvailable = nc!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                wiFiAvailable = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }
    }

    fun hasConnection(): Boolean = mobileNetworkAvailable || wiFiAvailable;

    @Suppress("LocalVariableName")
    private fun createReadESOList(context: Context) {
        val dir = ESOMemoryReader.getInternalStorageDir(context)
        File("$dir/data/").mkdirs()
        val _listFile = File(dir, "eso-list.txt")
        val hasConnection: Boolean = hasConnection()

        // A stored list is reused unless updateListOnStart asks for a refresh; only when there is
        // no stored list, or a refresh is asked for, does connectivity decide between download and
        // fallback.
        if (!updateListOnStart && _listFile.exists()) {
            getESOList(_listFile)
        } else if (hasConnection) {
            // The downloaded text is written to the file first and then parsed back through
            // getESOList, so the file and esoList hold the same content.
            val _esoList = ESONetworkReader.readESOListAsText()
            val writer = FileWriter(_listFile)
            writer.write(_esoList)
            writer.flush()
            writer.close()

            getESOList(_listFile)
            Toast.makeText(context, "Список доступных ЭСО актуализирован", Toast.LENGTH_LONG).show()
        } else {

            // When offline with an existing file, the old file is kept and only a notice is shown;
            // otherwise the bundled default list is copied in, so getESOList below has a file to
            // read.
            if (_listFile.exists())
                Toast.makeText(context,
                        "Не удалось обновить список ЭСО. Отсутствует интернет-соединение.",
                        Toast.LENGTH_LONG).show()
            else {
                val stream = context.assets.open("eso-list.default.txt")
                val _esoList = InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
                val writer = FileWriter(_listFile)
                writer.write(_esoList)
                writer.flush()
                writer.close()
            }
            getESOList(_listFile)
        }
    }

    fun getESOList(listFile: File) {
        val reader = FileReader(listFile)
        val lines = reader.readLines();
        reader.close()

        // esoList is replaced as a whole rather than merged, with each line of the file passed to
        // importESO.
        val esos = importESO(lines.toTypedArray())
        esoList = esos
    }

    @Suppress("LocalVariableName")
    fun forceUpdateESOList(ctx: Context): File {
        val dir = ESOMemoryReader.getTargetStorageDir(ctx)
        File("$dir/data/").mkdirs()
        val _listFile = File(dir, "eso-list.txt")
        val esoList = ESONetworkReader.readESOListAsText()
        val writer = FileWriter(_listFile)
        writer.write(esoList)
        writer.flush()
        writer.close()
        return _listFile
    }

    fun offlineESOExists(context: Context, eso: ESODataObject): Boolean {
        try {
            val id = eso.id
            val dir = ESOMemoryReader.getTargetStorageDir(context)
            val esoDir = File("$dir/data/$id")
            val manifestFile = File("$dir/data/$id", "manifest.txt");

            val reader = FileReader(manifestFile)
            val lines = reader.readLines()
            reader.close()

            // The manifest is parsed in the same format as the list, and only its first entry is
            // used.
            val manifest = importESO(lines.toTypedArray()).first()

            val files = esoDir.listFiles();
            val filesCount = files!!.size;

            // one file per resource listed in the manifest name, plus the manifest itself
            val resourcesCount = manifest.name.split("<--!-->").count() + 1
            // Example: a name with two separators splits into 3 parts, so 4 files are expected;
            // any other count, or any failure caught below, gives false.
            return resourcesCount == filesCount
        } catch (e: Exception) {
            return false
        }
    }
}
