/*
 * Downloads an APK from the URL passed to execute into internal storage as eso-mobile.apk. It then
 * opens that file through a FileProvider content URI so the system can offer to install it.
 * setContext must be called before execute, because doInBackground dereferences the context with
 * !!.
 */
package com.valdazo.eso_mobile.tasks

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.core.content.FileProvider
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ESONetworkReader
import java.io.File

class UpdateAppTask : AsyncTask<String, Void, Void>() {

    private var context: Context? = null

    fun setContext(newContext: Context?) {
        context = newContext
    }

    override fun doInBackground(vararg params: String?): Void? {
        val apkUrl = params[0]!!
        ESONetworkReader.downloadFile(apkUrl, File(
            ESOMemoryReader.getInternalStorageDir(context!!), "eso-mobile.apk"))
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority must match a FileProvider the app declares, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context!!, "com.valdazo.eso_mobile.fileprovider",
            File(ESOMemoryReader.getInternalStorageDir(context!!), "eso-mobile.apk")),
            "application/vnd.android.package-archive")
        // NEW_TASK lets a non-activity context start the installer, and the grant lets it read the
        // private file.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        context?.startActivity(intent)
        return null
    }
}
