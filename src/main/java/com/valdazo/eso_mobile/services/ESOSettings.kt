/*
 * Persists seven boolean ServiceHub flags in settings.txt in the app's internal storage directory,
 * one "key:value" line per flag, with "1" for true and "0" for false. savePreferences writes the
 * current ServiceHub values, and loadPreferences reads them back into the same fields. Both
 * methods must therefore agree on the file name and the spelling of each key.
 */
package com.valdazo.eso_mobile.services

import android.content.Context
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ServiceHub
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * Хранение и загрузка настроек пользователя
 */
class ESOSettings {

    companion object {

        /**
         * Загрузка настроек приложения
         */
        fun loadPreferences(context: Context) {
            val dir: File = ESOMemoryReader.getInternalStorageDir(context)
            val settingsFile = File(dir, "settings.txt")
            // With no file nothing changes, so each ServiceHub flag keeps the value it already
            // had; the same holds for any flag whose line is missing from the file.
            if (settingsFile.exists()) {
                val reader = FileReader(settingsFile)
                val settings = reader.readLines()
                reader.close()

                // Lines that match no known prefix are skipped, and if a key appears twice the
                // later line wins. No prefix is the start of another, so the order of the checks
                // does not change the result.
                for (i in settings.indices) {
                    if (settings[i].startsWith("updateListOnStart:")) {
                        // Only the exact text "1" counts as true: "updateListOnStart:1" leaves "1"
                        // and gives true, while "updateListOnStart:true" or "updateListOnStart: 1"
                        // gives false.
                        ServiceHub.updateListOnStart = settings[i].replaceFirst("updateListOnStart:", "") == "1"
                    } else if (settings[i].startsWith("useExternalMemory:")) {
                        ServiceHub.useExternalMemory = settings[i].replaceFirst("useExternalMemory:", "") == "1"
                    } else if (settings[i].startsWith("useImageCompression:")) {
                        ServiceHub.useImageCompression = settings[i].replaceFirst("useImageCompression:", "") == "1"
                    } else if (settings[i].startsWith("loadImagesAsync:")) {
                        ServiceHub.loadImagesAsync = settings[i].replaceFirst("loadImagesAsync:", "") == "1"
                    } else if (settings[i].startsWith("incrementalUpdate:")) {
                        ServiceHub.incrementalUpdate = settings[i].replaceFirst("incrementalUpdate:", "") == "1"
                    } else if (settings[i].startsWith("enableNetworkOptimization:")) {
                        ServiceHub.enableNetworkOptimization = settings[i].replaceFirst("enableNetworkOptimization:", "") == "1"
                    } else if (settings[i].startsWith("useOfflineWhenPossible:")) {
                        ServiceHub.useOfflineWhenPossible = settings[i].replaceFirst("useOfflineWhenPossible:", "") == "1"
                    }
                }
            }
        }

        /**
         * Сохранение настроек приложения
         */
        fun savePreferences(context: Context) {
            val dir: File = ESOMemoryReader.getInternalStorageDir(context)

            // Создание папки data в директории приложения, если её не существует
            File("$dir/data/").mkdirs()

            val settingsFile = File(dir, "settings.txt")
            val settings = mutableListOf<String>()
            settings.add("updateListOnStart:" + if (ServiceHub.updateListOnStart) "1" else "0")
            settings.add("useExternalMemory:" + if (ServiceHub.useExternalMemory) "1" else "0")
            settings.add("useImageCompression:" + if (ServiceHub.useImageCompression) "1" else "0")
            settings.add("loadImagesAsync:" + if (ServiceHub.loadImagesAsync) "1" else "0")
            settings.add("incrementalUpdate:" + if (ServiceHub.incrementalUpdate) "1" else "0")
            settings.add("enableNetworkOptimization:" + if (ServiceHub.enableNetworkOptimization) "1" else "0")
            settings.add("useOfflineWhenPossible:" + if (ServiceHub.useOfflineWhenPossible) "1" else "0")
            // FileWriter opened without append empties the file first, so each save replaces all
            // seven lines. The lines are joined by "\n" with no newline after the last one, and
            // readLines in loadPreferences still splits them into seven entries.
            val writer = FileWriter(settingsFile)
            writer.write(settings.joinToString("\n"))
            writer.flush()
            writer.close()
        }

    }

}
