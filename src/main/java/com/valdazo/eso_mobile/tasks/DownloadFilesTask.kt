package com.valdazo.eso_mobile.tasks

import android.os.AsyncTask
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.models.combineESOUrl
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Класс фоновой задачи по массовой загрузке файлов
 */
class DownloadFilesTask(private val listener: DownloadFilesListener?): AsyncTask<List<String>, List<Int>, Boolean>() {

    interface DownloadFilesListener {
        fun onProgressUpdate(progress: List<Int>)
        fun onDownloadComplete()
        fun onDownloadFailure(msg: String?)
    }

    private var resultMessage: String? = null

    override fun onCancelled() {
        // Отмена задачи
    }

    /**
     * После загрузки каждого файла - обновление интерфейса
     */
    override fun onProgressUpdate(vararg counter: List<Int>?) {
        counter[0]?.let { listener?.onProgressUpdate(it) }
    }

    /**
     * Загрузка файлов ЭСО по сети
     *
     * @param params
     *  - eso - идентификатор ЭСО
     *  - files - весь список файлов ЭСО
     *  - targets - папка-назначение
     */
    override fun doInBackground(vararg params: List<String>?): Boolean? {
        val eso = params[0]!!.first()
        val files = params[1]
        val targets = params[2]!!.first()
        val count = files!!.size
        var result = true

        // Создание папки ЭСО в папке-назначении, если её не существует
        val targetESO = File(targets!!)
        val target = File(targetESO, "data/$eso")
        target.mkdirs()

        // Построчное чтение списка файлов и обработка каждого
        for ((index, fileName) in files.withIndex()) {
            // Загрузка файла, не более двух попыток
            var ok = false
            var attempts = 2
            var failedFileNumber = 0
            while (!ok && attempts != 0) {
                val fileToDownload = combineESOUrl("http://files.example/eso/data", eso, fileName)
                val targetFile = File(target, fileName)

                if (!isInsideDir(target, targetFile)) {
                    // Путь файла выходит за пределы папки ЭСО
                    ok = false
                } else if (ServiceHub.enableNetworkOptimization) {
                    // Включена оптимизация сетевого метода
                    ok = try {
                        // Копирование содержимого входящего потока в выходной файл, потоки закрываются автоматически
                        URL(fileToDownload).openStream().use { inputStream ->
                            FileOutputStream(targetFile).use { fileOutputStream ->
                                inputStream.copyTo(fileOutputStream)
                            }
                        }
                        true
                    } catch (ex: Exception) {
                        false
                    }
                } else {
                    // Оптимизация сети отключена - прежний запасной метод
                    ok = ESONetworkReader.downloadFile(fileToDownload, targetFile)
                }
                attempts--

                // Короткая пауза между загрузками
                Thread.sleep(10)
                if (!ok) {
                    failedFileNumber = index + 1
                    ServiceHub.error("Ошибка загрузки файла обновления '$fileToDownload")
                }
            }

            // Публикация хода выполнения задачи
            publishProgress(listOf(index * 100 / count, index + 1, failedFileNumber))

            // Проверка на отмену задачи
            if (isCancelled) {
                result = false
                break
            }

        }
        return if (result) true else null
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(dirPath + File.separator)
    }

    /**
     * Действия при завершении задачи
     */
    override fun onPostExecute(result: Boolean?) {
        if (result == null || result == false) {
            listener?.onDownloadFailure(resultMessage)
        } else {
            listener?.onDownloadComplete()
        }
    }

}
