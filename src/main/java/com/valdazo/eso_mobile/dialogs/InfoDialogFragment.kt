/*
 * The "about" dialog shown by the menu's action_info: the message set before show() and a button
 * that closes it.
 */
package com.valdazo.eso_mobile.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class InfoDialogFragment : DialogFragment() {

    private var message = ""

    fun setMessage(message: String) {
        this.message = message
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("Закрыть", null)
            .create()
    }
}
