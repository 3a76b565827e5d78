/*
 * Shows one block of views for each catalog in ServiceHub.esoList and lets the user open it online
 * or offline, or download its offline copy. readESO builds the blocks on creation, again on resume
 * when ServiceHub.esoListChanged is set, and on the refresh menu result; each time the container
 * is emptied first. For each catalog, the network flags in ServiceHub and whether an offline copy
 * exists decide which mode checkbox is enabled and checked, the button labels and a red warning
 * text. Opening a catalog pushes it onto ServiceHub.esoStack and puts a network or memory reader
 * into ServiceHub.reader before ActivityESO starts.
 */
package com.valdazo.eso_mobile.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import com.valdazo.eso_mobile.R
import com.valdazo.eso_mobile.models.ESODataObject
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.services.whenOptionsItemSelected

class ActivityESOList : AppCompatActivity () {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        title = "Список доступных ЭСО"
        ServiceHub.initialize(this)
        readESO()
    }

    override fun onResume() {
        super.onResume()
        // readESO only appends views, so the container is emptied before rebuilding, or every
        // block would appear twice.
        if (ServiceHub.esoListChanged) {
            val esoContainer = findViewById<LinearLayout>(R.id.esoList)
            esoContainer.removeAllViews()
            readESO()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        val searchItem = menu?.findItem(R.id.search_bar)
        // Search and home are hidden on this screen.
        searchItem?.setVisible(false)
        val homeItem = menu?.findItem(R.id.action_home)
        homeItem?.setVisible(false)
        // With no connection, help is disabled and refresh is hidden.
        if (!ServiceHub.hasConnection()) {
            menu?.findItem(R.id.action_help)?.setEnabled(false)
            menu?.findItem(R.id.action_refresh)?.setVisible(false)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The shared handler returns a code. 1 falls back to default handling, -1 and -2 go back,
        // and 2 rebuilds the list. Any other code just consumes the event.
        when (whenOptionsItemSelected(item, this)) {
            1 -> return super.onOptionsItemSelected(item)
            -1 -> onBackPressed()
            -2 -> super.onBackPressed()
            2 -> {
                val esoContainer = findViewById<LinearLayout>(R.id.esoList)
                esoContainer.removeAllViews()
                readESO()
                Toast.makeText(this, "Список ЭСО обновлен", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    private fun readESO() {
        val esoContainer = findViewById<LinearLayout>(R.id.esoList)

        // Ids listed in the excluded_eso array are dropped unless enableDebugResources is set, in
        // which case every catalog passes. For example, a catalog whose id appears in that array
        // gets no block in a normal build.
        var esoList = ServiceHub.esoList.filter { if (!ServiceHub.enableDebugResources) {!resources.getStringArray(R.array.excluded_eso).contains(it.id)} else true }

        esoList.forEach() {eso ->

            // Заголовок ЭСО
            val esoTitle = TextView(this)
            esoTitle.text = eso.name
            TextViewCompat.setTextAppearance(esoTitle, android.R.style.TextAppearance_Large)

            // Описание ЭСО
            val esoDescription = TextView(this)
            esoDescription.text = eso.data

            // Онлайн-режим
            val esoUseOnline = CheckBox(this)
            esoUseOnline.text = "Онлайн"

            // Автономный режим
            val esoUseOff = CheckBox(this)
            esoUseOff.text = "Офлайн"

            // Кнопка открытия ЭСО
            val buttonOpenESO = Button(this)
            buttonOpenESO.text = "Открыть онлайн-версию ЭСО"
            TextViewCompat.setTextAppearance(buttonOpenESO, android.R.style.Widget_Button_Small)

            // Кнопка скачивания ЭСО
            val buttonDownloadESO = Button(this)
            buttonDownloadESO.text = "Скачать офлайн-версию ЭСО"
            TextViewCompat.setTextAppearance(buttonDownloadESO, android.R.style.Widget_Button_Small)

            // The two checkboxes act as a mutually exclusive pair. Clicking one unchecks the other
            // and relabels the open button. Because setChecked(true) is forced, clicking an
            // already checked box leaves it checked.
            esoUseOff.setOnClickListener() {
                esoUseOnline.setChecked(false)
                esoUseOff.setChecked(true)
                buttonOpenESO.text = "Открыть офлайн-версию ЭСО"
            }

            esoUseOnline.setOnClickListener() {
                esoUseOff.setChecked(false)
                esoUseOnline.setChecked(true)
                buttonOpenESO.text = "Открыть онлайн-версию ЭСО"
            }

            val esoInfo = TextView(this)
            esoInfo.setTextColor(Color.RED)
            val lpInfo = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lpInfo.setMargins(0, 0, 0, 80)
            esoInfo.setLayoutParams(lpInfo)

            val infoList = mutableListOf<String>()

            // Wi-Fi enables and checks online mode with no notice. Mobile data does the same but
            // adds a warning. With no network, online mode and download are disabled and the open
            // button is labelled for offline.
            if (ServiceHub.wiFiAvailable) {
                esoUseOnline.setEnabled(true)
                esoUseOnline.setChecked(true)
                buttonOpenESO.text = "Открыть онлайн-версию ЭСО"
            } else if (ServiceHub.mobileNetworkAvailable) {
                esoUseOnline.setEnabled(true)
                esoUseOnline.setChecked(true)
                infoList += "WiFi-соединение отсутствует. Для онлайн-версии и скачивания ЭСО будет использована мобильная связь."
            } else {
                esoUseOnline.setEnabled(false)
                esoUseOnline.setChecked(false)
                buttonDownloadESO.setEnabled(false)
                buttonOpenESO.text = "Открыть офлайн-версию ЭСО"
                infoList += "Соединение с сетью Интернет отсутствует. Онлайн-версия ЭСО недоступна."
            }

            // Offline is checked only when online is not, unless useOfflineWhenPossible overrides
            // this. Example: with Wi-Fi and a stored copy, and the flag off, online is checked and
            // offline is enabled but unchecked. With the flag on, offline is checked instead.
            if (ServiceHub.offlineESOExists(this@ActivityESOList, eso)) {
                esoUseOff.setEnabled(true)
                esoUseOff.setChecked(!esoUseOnline.isChecked)
                buttonDownloadESO.text = "Обновить офлайн-версию ЭСО"
                if (ServiceHub.useOfflineWhenPossible) {
                    esoUseOnline.setChecked(false)
                    esoUseOff.setChecked(true)
                    buttonOpenESO.text = "Открыть офлайн-версию ЭСО"
                }
            } else {
                esoUseOff.setEnabled(false)
                esoUseOff.setChecked(false)
                infoList += "Офлайн-версия ЭСО не найдена на вашем устройстве."
            }

            // Warnings are joined one per line. With none, the text stays empty, but the view
            // still adds its 80-pixel bottom margin, which separates the blocks.
            if (infoList.size > 0) {
                esoInfo.text = infoList.joinToString("\n")
            }

            // The open button is disabled only when neither mode is enabled, that is, when there
            // is no network and no stored copy.
            if (!esoUseOnline.isEnabled && !esoUseOff.isEnabled) {
                buttonOpenESO.isEnabled = false
            } else {
                buttonOpenESO.isEnabled = true

                // Действие при нажатии на кнопку открытия ЭСО
                buttonOpenESO.setOnClickListener() {
                    // The catalog is pushed onto the shared stack with type "catalog" before
                    // ActivityESO starts.
                    ServiceHub.esoStack.add(ESODataObject(id = eso.id, name = eso.name, type = "catalog"))

                    val intent = Intent(this@ActivityESOList, ActivityESO::class.java)
                    intent.putExtra("cid", eso.id)
                    // The mode is read when the button is clicked, not when the block is built, so
                    // the user's checkbox choice is honoured. The memory reader is given the
                    // target storage directory before it is installed.
                    if (esoUseOnline.isChecked) {
                        ServiceHub.reader = ESONetworkReader()
                    } else {
                        val reader = ESOMemoryReader()
                        reader.storage = ESOMemoryReader.getTargetStorageDir(applicationContext)
                        ServiceHub.reader = reader
                    }
                    startActivity(intent)
                }
            }

            // The download listener is attached only when online mode is enabled. Otherwise the
            // button was already disabled in the no-network branch.
            if (esoUseOnline.isEnabled) {
                // Действие при нажатии на кнопку скачивания ЭСО
                buttonDownloadESO.setOnClickListener() {
                    val intent = Intent(this@ActivityESOList, ActivityDownload::class.java)
                    intent.putExtra("cid", eso.id)
                    intent.putExtra("cname", eso.name)
                    startActivity(intent)
                }
            }

            // The order of addView calls is the on-screen order: title, description, the two mode
            // boxes, the buttons, then the warning.
            esoContainer.addView(esoTitle)
            esoContainer.addView(esoDescription)
            esoContainer.addView(esoUseOnline)
            esoContainer.addView(esoUseOff)
            esoContainer.addView(buttonOpenESO)
            esoContainer.addView(buttonDownloadESO)
            esoContainer.addView(esoInfo)
        }

        // Clearing the flag stops onResume from rebuilding again until something sets it.
        ServiceHub.esoListChanged = false
    }
}
