/*
 * The help screen opened by the menu's action_help: it hands the help document on the server to a
 * viewer, the way ActivityESO hands previews on, and closes.
 */
package com.valdazo.eso_mobile.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdazo.eso_mobile.models.ESO_NETWORK_ADDRESS_HELP

class ActivityHelp : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ESO_NETWORK_ADDRESS_HELP)))
        finish()
    }
}
