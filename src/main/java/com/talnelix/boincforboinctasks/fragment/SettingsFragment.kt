/*
 * Shows the settings screen from an XML resource and, while the fragment is resumed, turns each
 * stored preference change into a SettingsData that it passes to MainActivity. The listener is
 * registered at creation and on resume and removed on pause, so only changes made while the screen
 * is active are forwarded.
 */
package com.talnelix.boincforboinctasks.fragment

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.talnelix.boincforboinctasks.MainActivity
import com.talnelix.boincforboinctasks.R
import com.talnelix.boincforboinctasks.helper.xLog
import com.talnelix.boincforboinctasks.service.SettingsData

class SettingsFragment : PreferenceFragmentCompat()
  , OnSharedPreferenceChangeListener
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so a paused fragment never
        // forwards settings.
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // The key is ignored: any change re-reads all four values into a new SettingsData. Each read
    // has its own try, so a failing read leaves only that field as SettingsData() set it.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val settingsData = SettingsData()
        try{
            settingsData.notice = sharedPreferences!!.getBoolean("settingsNotice", true)
        } catch (e: Exception) {
            xLog.e("SettingsFragment:onSharedPreferenceChanged1:$e")
        }
        try{
            settingsData.keepAliveOnBatteries = sharedPreferences!!.getBoolean("settingsOnBatteriesKeepAlive", false)
        } catch (e: Exception) {
            xLog.e("SettingsFragment:onSharedPreferenceChanged2:$e")
        }
        try{
            settingsData.runOnBatteries = sharedPreferences!!.getBoolean("settingsOnBatteriesRun", false)
        } catch (e: Exception) {
            xLog.e("SettingsFragment:onSharedPreferenceChanged3:$e")
        }
        try{
            // A non-numeric value such as "abc" throws here, which skips sendToServiceData and
            // resets the stored text to "90".
            settingsData.batteryLevel = Integer.parseInt(sharedPreferences!!.getString("settingsMinBattInt", "90").toString())
            // Sending happens last, so the activity receives every field at once.
            sendToServiceData(settingsData)
        } catch (e: Exception) {
            // Invalid battery level: reset the preference to the default
            findPreference<EditTextPreference>("settingsMinBattInt")?.text = "90"
            xLog.e("SettingsFragment:onSharedPreferenceChanged4:$e")
        }
    }

    /**
     * Send new settings to the service via the activity.
     */
    private fun sendToServiceData(settingsData:SettingsData) {
        (activity as MainActivity?)?.changedSettings(settingsData)
    }

}
