/*
 * Shows the About box: showAbout builds an HTML message carrying the current year, showDialog puts
 * it in a non-cancelable alert with the app logo, and toSpanned turns the HTML into styled text.
 * Each step catches its own exceptions and only logs them through xLog.
 */
package com.talnelix.boincforboinctasks.helper

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.talnelix.boincforboinctasks.R

class About {
    fun showAbout(context: Context) {
        try {
            val message =
                "<p>Copyright © 2020-${getDateYear()} Example Maker, <a href=\"https://maker.example/\">Example Maker</a>\n" +
                        "Version: 1.8 (8)</p>" +
                        "<br>" +
                        "Parts of this app uses BOINC" +
                        "<p>Copyright © 2002-2020 University of California, <a href=\"https://boinc.berkeley.edu\">BOINC</a></p>"
            showDialog(context, "About", message)
        } catch (e: Exception) {
            xLog.e("About:showAbout:" + e)
        }
    }

    private fun showDialog(context: Context, title: String, message: String) {
        try {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setMessage(toSpanned(message))
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setIcon(R.drawable.logo)
            // Back and outside taps do not close the dialog; only the ok button does, through the
            // default dismiss of dialog buttons.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setPositiveButton(
                "ok"
            ) { _, _ -> }
            val alert = alertDialogBuilder.create()
            // The message view exists only after show(), so the link setup below must come after
            // it.
            alert.show()
            // Make the links in the message clickable
            val textView = alert.findViewById<TextView>(android.R.id.message)
            textView.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            xLog.e("About:showDialog:" + e)
        }
    }

    private fun toSpanned(html: String): Spanned? {
        return try {
            // The overload taking a mode flag needs API 24; older devices use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(html)
            }
        } catch (e: Exception) {
            xLog.e("About:toSpanned:" + e)
            null
        }
    }
}
