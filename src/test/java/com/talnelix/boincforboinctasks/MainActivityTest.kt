/*
 * Robolectric tests of MainActivity against a BoincService built by AppHost. They cover the opened
 * screen and its binding, settings reaching the service's device status, the debug-log menu with
 * and without storage permission, the About dialog, and start on boot. JUnit makes a new instance
 * for each test, so each gets a fresh AppHost, and the After method closes the activity and any
 * started service.
 */
package com.talnelix.boincforboinctasks

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import com.talnelix.boincforboinctasks.fragment.SettingsFragment
import com.talnelix.boincforboinctasks.service.BoincService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    @After
    fun stop() = host.stop()

    @Test
    fun opensWithTitleAndViewsAndStartsAndBindsTheService() {
        // The service is only bound, not started, so the started intent stays recorded for the
        // check below.
        val main = host.start(startService = false)
        assertEquals("(1.8) BOINC for BoincTasks", main.supportActionBar!!.title)
        assertEquals("Suspend", main.findViewById<Button>(R.id.button_boinc_pause).text)
        for (id in listOf(R.id.TextViewStatus, R.id.TextViewStatusGui, R.id.TextViewDebugLog, R.id.frame_container)) {
            assertNotNull(main.findViewById(id))
        }
        assertEquals(BoincService::class.java.name, host.startedIntent!!.component!!.className)
        assertTrue(main.mBound)
        assertTrue(main.mService === host.service.get())
        // Opening the activity also asks to be excluded from battery optimization.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun settingsReachTheServiceAndABadLevelIsReset() {
        val main = host.start()
        // Opens the settings screen in frame_container; idle runs the fragment transaction.
        shadowOf(main).clickMenuItem(R.id.setup)
        host.idle()
        val settings = main.supportFragmentManager.findFragmentById(R.id.frame_container) as SettingsFragment
        val device = host.service.get().mDeviceStatus
        settings.findPreference<CheckBoxPreference>("settingsOnBatteriesRun")!!.isChecked = true
        val level = settings.findPreference<EditTextPreference>("settingsMinBattInt")!!
        level.text = "50"
        // The battery now reports discharging at level 95, with running on batteries turned on.
        host.setBattery(charging = false)
        // Advances the looper 4.5 s so the service's posted work runs with the new battery state.
        host.idle(4500)
        // The service still counts as charging, while isChargingReal reports the battery itself,
        // which is not.
        assertTrue(device.isCharging)
        assertFalse(device.isChargingReal())
        assertEquals(135, device.batteryBoinc())
        // A level that is not a number is replaced by the default 90 at once.
        level.text = "abc"
        assertEquals("90", level.text)
        host.idle(4500)
        // After the reset and another 4.5 s, the service's value changes from 135 to 95.
        assertEquals(95, device.batteryBoinc())
        // Ends with the client's state and RpcClient.getResults' answer for an empty task list.
        assertTrue(host.text(R.id.TextViewStatus).endsWith("BOINC client running\nNo tasks"))
    }

    @Test
    fun debugMenuLogsToAFileShowsTheLogAndIsKept() {
        val main = host.start(startService = false)
        shadowOf(main).clickMenuItem(R.id.menu_item_debug_log_file)
        // Turning on logging to a file first asks for storage permission.
        assertEquals(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestCode)
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer permission requests, so the grant is set on the shadow app
        // and the result is delivered directly.
        main.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Exactly one log file must exist, and it must hold the start line.
        val logs = File(Environment.getExternalStorageDirectory(), "BOINC for BoincTasks/logging").listFiles()!!
        assertTrue(logs.single().readText().contains("Start BOINC (setDebug) for BoincTasks"))
        shadowOf(main).clickMenuItem(R.id.menu_item_debug_log_show)
        shadowOf(main).clickMenuItem(R.id.menu_item_debug_log_state)
        host.idle(2500)
        assertTrue(host.text(R.id.TextViewDebugLog).contains("Start BOINC (setDebug) for BoincTasks"))
        // Recreating the activity shows whether the three debug choices stay checked in a new
        // menu.
        host.activity.recreate()
        val menu = MenuBuilder(host.activity.get())
        host.activity.get().onCreateOptionsMenu(menu)
        for (id in listOf(R.id.menu_item_debug_log_file, R.id.menu_item_debug_log_show, R.id.menu_item_debug_log_state)) {
            assertTrue(menu.findItem(id).isChecked)
        }
        val saved = main.getSharedPreferences("BoincForBoincTasks", Context.MODE_PRIVATE)
        // Starting from on, the clicks give off, on, off, on; the default of !checked makes a
        // missing key fail the assertion.
        for (checked in listOf(false, true, false, true)) {
            shadowOf(host.activity.get()).clickMenuItem(R.id.menu_item_debug_log_file)
            assertEquals(checked, saved.getBoolean("debug_log_file", !checked))
        }
    }

    @Test
    fun deniedStoragePermissionKeepsTheLogOffTheFile() {
        val main = host.start(startService = false)
        shadowOf(main).clickMenuItem(R.id.menu_item_debug_log_file)
        main.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Without storage access the log can not be written to a file.", message.text)
        // A default of true makes this fail unless false was actually saved.
        assertFalse(main.getSharedPreferences("BoincForBoincTasks", Context.MODE_PRIVATE).getBoolean("debug_log_file", true))
    }

    @Test
    fun aboutShowsTheVersion() {
        val main = host.start(startService = false)
        shadowOf(main).clickMenuItem(R.id.about)
        val about: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("About", shadowOf(about).title)
        assertTrue(shadowOf(about).message.toString().contains("Version: 1.8 (8)"))
    }

    @Test
    fun bootStartsTheServiceOnlyWhenSet() {
        // Without settingsReboot, the boot broadcast starts nothing.
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.idle()
        assertNull(shadowOf(host.app).nextStartedService)
        host.setPreference("settingsReboot", true)
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.idle()
        assertEquals(BoincService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
        // Opens the app so that the After method's stop finds an activity to close.
        host.start(startService = false)
    }
}
