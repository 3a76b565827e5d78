/*
 * Loads bitmaps for a list of image entries on a background thread. When ServiceHub.reader is an
 * ESONetworkReader, it fetches each one from its URL. Otherwise it decodes each one from a local
 * file path, with optional downsampling. Each entry is published as soon as it is handled, so the
 * listener can show it on the UI thread before the whole list finishes.
 */
package com.valdazo.eso_mobile.tasks

import android.graphics.BitmapFactory
import android.os.AsyncTask
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.models.getBitmapFromESOUrl

class LoadImagesTask(private val listener: LoadImagesListener?) : AsyncTask<List<ImageLoadInfo>, ImageLoadInfo, Boolean>() {

    interface LoadImagesListener {
        fun onDownloadComplete()
        fun onDownloadFailure(error: String?)
        fun onProgressUpdate(progress: ImageLoadInfo)
    }

    private var resultMessage: String? = null

    /**
     * Only the first list passed to execute is processed.
     */
    override fun doInBackground(vararg params: List<ImageLoadInfo>): Boolean? {
        val imageInfoData = params[0]
        for (info in imageInfoData)
        {
            try {
                if (ServiceHub.reader is ESONetworkReader)
                    info.bitmap = getBitmapFromESOUrl(info.imageUrl);
                else
                {
                    val options = BitmapFactory.Options()
                    // A sample size of 8 decodes at one eighth of the width and height, so a
                    // 4000x3000 file becomes 500x375.
                    if (ServiceHub.useImageCompression) options.inSampleSize = 8
                    info.bitmap = BitmapFactory.decodeFile(info.imageUrl, options)
                }
            } catch (e:OutOfMemoryError) {
                ServiceHub.error("Ошибка загрузки картинки '" + info.imageUrl + "'")
            }
            // Публикация прогресса
            this.publishProgress(info);
        }
        // The loop never checks for cancellation, so every entry is loaded anyway. AsyncTask then
        // calls onCancelled instead of onPostExecute.
        if (this.isCancelled) return null
        else return true
    }

    override fun onProgressUpdate(vararg values: ImageLoadInfo?) {
        values[0]?.let { listener?.onProgressUpdate(it) }
    }

    override fun onPostExecute(result: Boolean) {
        if (!result)
        {
            listener?.onDownloadFailure(this.resultMessage)
            return
        }

        listener?.onDownloadComplete()
    }

    override fun onCancelled() {

    }
}
