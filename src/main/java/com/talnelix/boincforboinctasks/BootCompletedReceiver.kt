/*
 * Starts BoincService when a broadcast arrives, but only if the default shared preferences hold
 * "settingsReboot" as true; a missing key counts as false. Any exception while reading the setting
 * or starting the service is caught and ignored, so onReceive then returns without effect.
 */
package com.talnelix.boincforboinctasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.talnelix.boincforboinctasks.service.BoincService

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            val sharedPreferences: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val rebootRestart = sharedPreferences.getBoolean("settingsReboot", false)
            if (rebootRestart) {
                // From Android O on, plain background service starts are refused, so the
                // foreground variant is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, BoincService::class.java)
                    )
                } else {
                    context.startService(Intent(context, BoincService::class.java))
                }
            }
        } catch (e: Exception) {
        }
    }
}
