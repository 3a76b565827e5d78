/*
 * The report screen opened by the menu's action_report: it shows the error log that
 * ServiceHub.error collects during the run, one entry per line, or a line saying there is none.
 */
package com.valdazo.eso_mobile.activities

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdazo.eso_mobile.models.ServiceHub

class ActivityError : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Журнал ошибок"
        val report = TextView(this)
        report.setPadding(35, 35, 35, 35)
        report.setTextIsSelectable(true)
        report.text = if (ServiceHub.errorMessages.isEmpty()) "Ошибок не зарегистрировано"
            else ServiceHub.errorMessages.joinToString("\n")
        setContentView(ScrollView(this).apply { addView(report) })
    }
}
