/*
 * Shows a simple dialog with a title and text, optionally with an OK button that only closes it,
 * and returns the dialog so the caller can keep it.
 */
package com.talnelix.boincforboinctasks.helper

import android.content.Context
import androidx.appcompat.app.AlertDialog

object ShowAlertDialog {
    lateinit var mDialog: AlertDialog

    fun showDialog(context: Context, title: String, message: String, bShowOk: Boolean = true) : AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        if(bShowOk){
            builder.setPositiveButton(
                android.R.string.ok
            ) { _, _ -> }
        }
        val alert = builder.create()
        alert.show()
        return alert
    }

    /**
     * Failures while dismissing mDialog are logged through xLog instead of thrown.
     */
    fun dismiss() {
        try {
            mDialog.dismiss()
        } catch (e: Exception) {
            xLog.e("ShowAlertDialog:" + e)
        }
    }
}
