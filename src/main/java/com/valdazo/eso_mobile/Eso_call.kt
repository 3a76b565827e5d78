/*
 * Adds callESO to Activity, which asks the package manager for a launch intent for the package
 * named in packageNameESO and starts it. If that package has no launch intent, it shows a dialog
 * instead, whose body is a tappable HTML link to a download page. If the start fails with
 * ActivityNotFoundException, it shows a long toast. The dialog is built on the activity, whose
 * window it needs.
 */
package com.valdazo.eso_mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat

fun Activity.callESO() {
    val packageNameESO = "com.valdazo.eso_mobile"
    val packageManager = getPackageManager()
    // This is null when the package is absent or has no launcher activity, and that null selects
    // the dialog branch below.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageNameESO)

    if (launchIntent != null) {
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        try {
            startActivity(launchIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Не удалось открыть приложение ЭСО!", Toast.LENGTH_LONG).show()
        }
    } else {
        val builderEso = AlertDialog.Builder(
            this,
        ).setTitle("Приложение ЭСО не установлено!")

        val infoTextView = TextView(this)
        infoTextView.isClickable  = true
        infoTextView.setPadding(35, 35, 35, 35)
        infoTextView.setTextSize(20F)
        // LinkMovementMethod is what makes the parsed anchor respond to taps; without it the link
        // text shows but does nothing.
        infoTextView.movementMethod = LinkMovementMethod.getInstance()
        val linkTarget = "https://geo-institute.example/ru/info/el_sprav/mobile/"
        val linkText = "Скачать приложение ЭСО можно <a href=$linkTarget>с этой страницы</a>"
        // On API level N and above the HTML is parsed with HtmlCompat in compact mode, otherwise
        // with the legacy Html.fromHtml, so the anchor tag becomes a clickable span in either
        // case.
        infoTextView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) HtmlCompat.fromHtml(linkText, HtmlCompat.FROM_HTML_MODE_COMPACT) else Html.fromHtml(linkText)

        val dialog = builderEso
            .setView(infoTextView)
            .setNeutralButton("Закрыть", null)
            .create()
        dialog.show()
    }
}
