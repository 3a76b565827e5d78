/*
 * Settings screen that copies flags held in ServiceHub onto checkboxes and, on each click, writes
 * the new value back to ServiceHub and saves preferences through ESOSettings. Some toggles have
 * side effects: switching the storage location rereads the ESO list, and the remove button deletes
 * every offline copy and forces a list refresh. The network warnings and the update check use
 * ServiceHub's Wi-Fi and mobile flags. checkUpdate is called directly inside onCreate when either
 * network is up, and the two update buttons are shown only when it reports a newer version.
 */
package com.valdazo.eso_mobile.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valdazo.eso_mobile.R
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.models.importESO
import com.valdazo.eso_mobile.models.readFromESOUrl
import com.valdazo.eso_mobile.services.ESOSettings
import com.valdazo.eso_mobile.tasks.UpdateAppTask
import java.io.File

// Опции приложения или настройки
class ActivityOptions : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options)
        title = "Настройки приложения"


        // All checkboxes are filled before any listener is attached; setting isChecked from code
        // does not fire an OnClickListener, so no save happens during setup. The Wi-Fi,
        // mobile-network and debug boxes get no click handler here, so they only show the current
        // values.
        var checkBox = findViewById<CheckBox>(R.id.wiFiCheckBox)
        checkBox.isChecked = ServiceHub.wiFiAvailable
        checkBox = findViewById<CheckBox>(R.id.mobileNetworkCheckBox)
        checkBox.isChecked = ServiceHub.mobileNetworkAvailable

        checkBox = findViewById<CheckBox>(R.id.useDebugResources)
        checkBox.isChecked = ServiceHub.enableDebugResources

        checkBox = findViewById<CheckBox>(R.id.updateESOListOnLaunch)
        checkBox.isChecked = ServiceHub.updateListOnStart

        checkBox = findViewById<CheckBox>(R.id.saveToExternalStorage)
        checkBox.isChecked = ServiceHub.useExternalMemory

        checkBox = findViewById<CheckBox>(R.id.loadCoverImages)
        checkBox.isChecked = ServiceHub.useImageCompression

        checkBox = findViewById<CheckBox>(R.id.useAsyncImageLoading)
        checkBox.isChecked = ServiceHub.loadImagesAsync

        checkBox = findViewById<CheckBox>(R.id.useSmartUpdate)
        checkBox.isChecked = ServiceHub.incrementalUpdate

        checkBox = findViewById<CheckBox>(R.id.useAdvancedConnection)
        checkBox.isChecked = ServiceHub.enableNetworkOptimization

        checkBox = findViewById<CheckBox>(R.id.useOfflineESOIfAvailable)
        checkBox.isChecked = ServiceHub.useOfflineWhenPossible

        // Обработчик чекбокса updateESOListOnLaunch
        findViewById<CheckBox>(R.id.updateESOListOnLaunch).setOnClickListener {
            // An OnClickListener runs after the box has toggled, so isChecked already holds the
            // new state; save() then persists it immediately.
            ServiceHub.updateListOnStart = findViewById<CheckBox>(R.id.updateESOListOnLaunch).isChecked
            save()
        }

        checkBox = findViewById<CheckBox>(R.id.saveToExternalStorage)
        // The box is disabled when ESOMemoryReader reports no external storage, so the user can
        // only switch storage location when that storage exists.
        checkBox.isEnabled = ESOMemoryReader.externalStorageExists(applicationContext)
        // Обработчик чекбокса useExternalMemory
        findViewById<CheckBox>(R.id.saveToExternalStorage).setOnClickListener {
            ServiceHub.useExternalMemory = findViewById<CheckBox>(R.id.saveToExternalStorage).isChecked
            save()

            // Обновить список ЭСО
            var sourceFile = File(ESOMemoryReader.getInternalStorageDir(applicationContext), "eso-list.txt")
            ServiceHub.getESOList(sourceFile)
            ServiceHub.esoListChanged = true
        }

        // Обработчик чекбокса useImageCompression
        findViewById<CheckBox>(R.id.loadCoverImages).setOnClickListener {
            ServiceHub.useImageCompression = findViewById<CheckBox>(R.id.loadCoverImages).isChecked
            save()
        }

        // Обработчик чекбокса useAsyncImageLoading
        findViewById<CheckBox>(R.id.useAsyncImageLoading).setOnClickListener {
            ServiceHub.loadImagesAsync = findViewById<CheckBox>(R.id.useAsyncImageLoading).isChecked
            save()
        }

        // Обработчик чекбокса useSmartUpdate
        findViewById<CheckBox>(R.id.useSmartUpdate).setOnClickListener {
            ServiceHub.incrementalUpdate = findViewById<CheckBox>(R.id.useSmartUpdate).isChecked
            save()
        }

        // Обработчик чекбокса useAdvancedConnection
        findViewById<CheckBox>(R.id.useAdvancedConnection).setOnClickListener {
            ServiceHub.enableNetworkOptimization = findViewById<CheckBox>(R.id.useAdvancedConnection).isChecked
            save()
        }

        // Обработчик чекбокса useOfflineESOIfAvailable
        findViewById<CheckBox>(R.id.useOfflineESOIfAvailable).setOnClickListener {
            ServiceHub.useOfflineWhenPossible = findViewById<CheckBox>(R.id.useOfflineESOIfAvailable).isChecked
            save()
        }

        // Обработчик кнопки buttonRemoveLocalESOs (очистить все локальные версии ЭСО)
        findViewById<Button>(R.id.buttonRemoveLocalESOs).setOnClickListener {
            // Only the "data" subfolder of the target storage directory is removed.
            val targetFilePath = ESOMemoryReader.getTargetStorageDir(applicationContext).absolutePath + "/data"
            val targetDirectory = File(targetFilePath)

            // Kotlin's deleteRecursively returns false if any entry could not be deleted, and some
            // files may already be gone by then. A folder that does not exist counts as success.
            if (targetDirectory.deleteRecursively())
            {
                Toast.makeText(this, "Оффлайн-версии всех ЭСО удалены", Toast.LENGTH_LONG).show()

                // Обновить список
                var listFile = ServiceHub.forceUpdateESOList(applicationContext)
                ServiceHub.getESOList(listFile)
                ServiceHub.esoListChanged = true

                // деактивировать кнопку
                findViewById<Button>(R.id.buttonRemoveLocalESOs).isEnabled = false
            }
            else
                Toast.makeText(this, "Неизвестная ошибка при удалении ЭСО. Вы можете попробовать удалить их вручную (см. соответствующий раздел справки.", Toast.LENGTH_LONG).show()
        }

        // Если нет сети, вывести сообщение об этом
        var connectionAvailable = (ServiceHub.wiFiAvailable || ServiceHub.mobileNetworkAvailable)
        if (connectionAvailable && !ServiceHub.wiFiAvailable)
        {
            findViewById<TextView>(R.id.infoBox).setTextColor(Color.RED)
            findViewById<TextView>(R.id.infoBox).visibility = TextView.VISIBLE
            findViewById<TextView>(R.id.infoBox).text = "WiFi-сеть недоступна. Для считывания данных из сети Интернет будет использована мобильная сеть."
        }
        if (!connectionAvailable)
        {
            findViewById<TextView>(R.id.infoBox).setTextColor(Color.RED)
            findViewById<TextView>(R.id.infoBox).visibility = TextView.VISIBLE
            findViewById<TextView>(R.id.infoBox).text = "Связь с сетью Интернет недоступна. Считывание данных с удаленного сайта ЭСО невозможно."
        }

        // dataTextSize is used as a position in textSizes, so it must be a valid index into that
        // list.
        var adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ServiceHub.textSizes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinnerTextSize).adapter = adapter
        findViewById<Spinner>(R.id.spinnerTextSize).setSelection(ServiceHub.dataTextSize)

        findViewById<Spinner>(R.id.spinnerTextSize).isEnabled = false // функция отключена
        findViewById<Spinner>(R.id.spinnerTextSize).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Скрыть выбор размера текста, информационное поле и кнопки обновления
        findViewById<Spinner>(R.id.spinnerTextSize).visibility = Spinner.GONE
        findViewById<TextView>(R.id.infoBox).visibility = TextView.GONE
        // Both update buttons start hidden and only become visible in the block below.
        findViewById<Button>(R.id.buttonUpdateApp).visibility = TextView.GONE
        findViewById<Button>(R.id.buttonUpdateAppWeb).visibility = TextView.GONE

        // Проверяем наличие обновлений
        if (connectionAvailable)
        {
            // "0" is the sentinel for "no newer version", and checkUpdate also returns it for any
            // failure.
            var newVersion = checkUpdate()
            if (newVersion != "0")
            {
                findViewById<TextView>(R.id.infoUpdateBox).text = "Доступна новая версия приложения (" + newVersion + ")"
                findViewById<TextView>(R.id.infoUpdateBox).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                findViewById<TextView>(R.id.infoUpdateBox).visibility = TextView.VISIBLE
                findViewById<Button>(R.id.buttonUpdateApp).visibility = TextView.VISIBLE
                findViewById<Button>(R.id.buttonUpdateAppWeb).visibility = TextView.VISIBLE
            }
        }

        findViewById<Button>(R.id.buttonUpdateApp).setOnClickListener {
            requestUpdateApp()
        }
        findViewById<Button>(R.id.buttonUpdateAppWeb).setOnClickListener {
            requestUpdateAppWeb()
        }
    }

    // Запросить версию приложения на сайте ЭСО и вернуть результат
    private fun checkUpdate(): String
    {
        // The version file is parsed with importESO, and the data of its first entry is read as
        // the site version. Both strings are compared as Float. For example, site "1.3" against
        // app "1.21" returns "1.3", but site "1.10" against app "1.9" returns "0", because 1.1 <
        // 1.9.
        return try {
            val currentVersion = this.getResources().getString(R.string.app_version)
            val url = "http://reference-site.example/eso/eso-version.txt"
            val siteVersion = importESO(readFromESOUrl(url)).first().data

            if (siteVersion.toFloat() > currentVersion.toFloat())
                siteVersion
            else
                "0"
        }
        catch (e: Exception) {
            "0"
        }
    }

    // Скачать новую версию приложения
    private fun requestUpdateApp()
    {
        try {
            // The task gets the application context, not the activity, before execute is called
            // with the APK URL.
            var task = UpdateAppTask()
            task.setContext(applicationContext)
            task.execute("http://reference-site.example/eso/eso-mobile.apk")
        }
        catch (e: Error)
        {
            findViewById<TextView>(R.id.infoUpdateBox).setTextColor(Color.RED)
            findViewById<TextView>(R.id.infoUpdateBox).text = "Не удалось обновить приложение. Обратитесь в службу технической поддержки."
        }

    }
    // Скачать новую версию приложения, открыв веб-интерфейс
    private fun requestUpdateAppWeb()
    {
        try {
            // ACTION_VIEW on an http URI hands the download to whatever app handles web links. If
            // no such app exists, startActivity throws and the catch below shows the
            // manual-download page instead.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("http://reference-site.example/eso/eso-mobile.apk"))
            startActivity(intent)
        }
        catch (e: Exception)
        {
            findViewById<TextView>(R.id.infoUpdateBox).setTextColor(Color.RED)
            findViewById<TextView>(R.id.infoUpdateBox).text = "Не удалось загрузить обновление. Попробуйте перейти на страницу http://reference-site.example/eso/ и загрузить приложение вручную."
        }

    }

    // Сохранить настройки
    private fun save()
    {
        // This is called after every single checkbox change, so all settings are written each time
        // rather than in one batch when the screen closes.
        ESOSettings.savePreferences(applicationContext)
    }
}
