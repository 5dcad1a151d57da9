/*
 * Shows the external GUI server's preferences and, on any change to them while a listener is
 * registered, reads all twelve values into a new RpcSettingsData and hands it to
 * MainActivity.guiRestart. The listener is added when the preferences are created and on resume,
 * and removed on pause, so changes made while paused are not passed on.
 */
package com.talnelix.boincforboinctasks.fragment

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.talnelix.boincforboinctasks.MainActivity
import com.talnelix.boincforboinctasks.R
import com.talnelix.boincforboinctasks.helper.xLog
import com.talnelix.boincforboinctasks.service.guiExtern.RpcSettingsData

/**
 * Settings of the external GUI server; every change restarts the server with all of them.
 */
class SettingsFragmentRpcExtern : PreferenceFragmentCompat()
  , OnSharedPreferenceChangeListener
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_rpc_extern, rootKey)
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    // The changed key is not looked at: every call rebuilds the whole settings object, so the
    // server restarts with a full set even when one value changed.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val data = RpcSettingsData()
        try {
            // A null preferences object throws here and is only logged below, so nothing is
            // restarted.
            val preferences = sharedPreferences!!
            // These defaults match RpcSettingsData's own, so a key never saved gives the same
            // value either way.
            data.externEnabled = preferences.getBoolean("rpcExternEnable", false)
            data.externEncryption = preferences.getBoolean("rpcExternEncryption", true)
            data.externPasswrd = preferences.getString("rpcExternPasswrd", "").toString()
            // The port stays a string here; GuiExternServer.start trims and parses it, so a port
            // that is not a number fails there, not here.
            data.port = preferences.getString("rpcExternPort", "31416").toString()
            data.ipAllowed1 = preferences.getString("rpcExternAllowIp1", "").toString()
            data.ipAllowed2 = preferences.getString("rpcExternAllowIp2", "").toString()
            data.ipAllowed3 = preferences.getString("rpcExternAllowIp3", "").toString()
            data.ipAllowed4 = preferences.getString("rpcExternAllowIp4", "").toString()
            data.ipAllowedWiFi1 = preferences.getString("rpcExternAllowWfIp1", "").toString()
            data.ipAllowedWiFi2 = preferences.getString("rpcExternAllowWfIp2", "").toString()
            data.ipAllowedWiFi3 = preferences.getString("rpcExternAllowWfIp3", "").toString()
            data.ipAllowedWiFi4 = preferences.getString("rpcExternAllowWfIp4", "").toString()
            (activity as MainActivity?)?.guiRestart(data)
        } catch (e: Exception) {
            // Any failure, including one thrown inside guiRestart, ends here as a log line and is
            // not rethrown.
            xLog.e("SettingsFragmentRpcExtern:onSharedPreferenceChanged:$e")
        }
    }
}
