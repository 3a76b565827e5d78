/*
 * Maps a selected menu item to an action and returns an integer code for the caller. The code is 1
 * when another screen or the info dialog was opened, 2 after the ESO list was refreshed, -1 for
 * the toolbar up button and -2 after the ESO stack was cleared. It is 0 when the item is not
 * handled or the refresh could not start. Screens are started through the given context, and the
 * refresh path reads and changes shared ServiceHub state.
 */
package com.valdazo.eso_mobile.services

import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.valdazo.eso_mobile.R
import com.valdazo.eso_mobile.activities.ActivityError
import com.valdazo.eso_mobile.activities.ActivityHelp
import com.valdazo.eso_mobile.activities.ActivityOptions
import com.valdazo.eso_mobile.dialogs.InfoDialogFragment
import com.valdazo.eso_mobile.models.ServiceHub

/**
 * Обработчик нажатий на элементы меню
 */
                fun whenOptionsItemSelected(item: MenuItem, context: Context): Int {
                            when (item.itemId) {
                                    R.id.action_settings -> {
                                            val settingsIntent = Intent(context, ActivityOptions::class.java)
                                            context.startActivity(settingsIntent)

                                            return 1
                                    }
                                    // -2 differs from the -1 of the up button because here
                                    // ServiceHub.esoStack is emptied first, while the up branch
                                    // leaves the stack untouched.
                                    R.id.action_home -> {
                                            // Выйти в главное окно
                                            ServiceHub.esoStack.clear()
                                            return -2
                                    }
                                    R.id.action_report -> {
                                            val errorIntent = Intent(context, ActivityError::class.java)
                                            context.startActivity(errorIntent)

                                            return 1
                                    }
                                    android.R.id.home -> {
                                            return -1
                                    }
                                    R.id.action_help -> {
                                            val helpIntent = Intent(context, ActivityHelp::class.java)
                                            context.startActivity(helpIntent)

                                            return 1
                                    }
                                    R.id.action_info -> {
                                            val dialog = InfoDialogFragment()
                                            val version = context.getString(R.string.app_version)
                                            val published = context.getString(R.string.app_published)
                                            dialog.setMessage("ЭСО для Android\n\nверсия $version\n$published\n\nГЕОФОНД\nИНФОЦЕНТР ГЕОЛОГИИ")
                                            // The cast needs the context to be a FragmentActivity;
                                            // any other Context throws ClassCastException here,
                                            // before the dialog is shown.
                                            val fragmentManager = (context as FragmentActivity).supportFragmentManager
                                            dialog.show(fragmentManager, "info-dialog")

                                            return 1
                                    }
                                    // A refresh needs at least one of the two ServiceHub network
                                    // flags set. With both false it only shows a message and
                                    // changes no state.
                                    R.id.action_refresh -> {
                                            // Обновление списка ЭСО
                                            if (!ServiceHub.wiFiAvailable && !ServiceHub.mobileNetworkAvailable) {
                                                    // Соединение с интернетом не доступно
                                                    Toast.makeText(
                                                            context,
                                                            "Невозможно обновить список ЭСО, так как соединение с сетью Интернет отсутствует",
                                                            Toast.LENGTH_LONG
                                                    ).show()
                                                    return 0
                                            }

                                            // Файл списка ЭСО
                                            val listFile = ServiceHub.forceUpdateESOList(context)

                                            // Чтение списка в память
                                            ServiceHub.getESOList(listFile)

                                            // Отметка об изменении списка ЭСО
                                            ServiceHub.esoListChanged = true

                                            // By the time this message shows, the list file has
                                            // been fetched again with forceUpdateESOList, read
                                            // into memory by getESOList, and esoListChanged has
                                            // been set. The read must come after the fetch because
                                            // it takes the file that the fetch returned.
                                            Toast.makeText(
                                                    context,
                                                    "Список ЭСО обновлен",
                                                    Toast.LENGTH_SHORT
                                            ).show()

                                            // Code 2 is returned only on this path, after a
                                            // refresh that passed the network check.
                                            return 2
                                    }
                            }

                            // Any item id not listed above falls through to 0, the same code as a
                            // refresh stopped because no network is available.
                            return 0
                        }
