/*
 * Test helper that each test creates once. Its constructor fakes Wi-Fi and a charging battery,
 * start builds MainActivity and may start the service, and stop tears both down. The
 * ActivityController and ServiceController stay in fields so tests can reach the activity, the
 * service and its state. idle advances Robolectric's main-looper clock so that posted work and
 * timers run.
 */
package com.talnelix.boincforboinctasks

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.talnelix.boincforboinctasks.service.BoincService
import java.net.InetAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Does the host's part that Robolectric leaves to its caller, as a phone would: Wi-Fi address
 * 127.0.0.1, a plugged-in battery and saved preferences; BoincService created and its binder handed to MainActivity's
 * bindService; the service started with the intent MainActivity sent; the main looper run.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    lateinit var service: ServiceController<BoincService>
    var startedIntent: Intent? = null
    private var serviceStarted = false

    init {
        setWifi("127.0.0.1")
        setBattery(charging = true)
    }

    fun setWifi(ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        // The shadow WifiManager then returns this info from getConnectionInfo.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    fun setBattery(charging: Boolean, level: Int = 95, temperature: Int = 312) {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
        intent.putExtra(BatteryManager.EXTRA_STATUS,
            if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_AC else 0)
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level)
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100)
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
        // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets this state
        // at once.
        app.sendStickyBroadcast(intent)
    }

    fun setPreference(key: String, value: Any) {
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        // commit writes synchronously, so the values are present before the activity or service
        // reads them.
        editor.commit()
    }

    /**
     * Opens MainActivity; with startService also starts the service it asked for.
     */
    fun start(startService: Boolean = true): MainActivity {
        // a new app process: its top-level state as at start
        mServiceRunning = false
        // Top-level flags otherwise carry over between tests that run in the same JVM.
        mPermissionAccessStorage = false
        // The service's binder is registered before the activity is set up, so the bind
        // MainActivity makes finds it.
        createService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric records a startService call without running it; the recorded intent is kept
        // here.
        startedIntent = shadowOf(app).nextStartedService
        if (startService) startService() else idle()
        return activity.get()
    }

    fun createService() {
        service = Robolectric.buildService(BoincService::class.java).create()
        // Without this, the shadow application has no binder to hand back for a bind to
        // BoincService.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BoincService::class.java), service.get().onBind(null))
    }

    fun startService() {
        // Takes a newer start request when there is one, otherwise the one recorded in start.
        startedIntent = shadowOf(app).nextStartedService ?: startedIntent
        service.withIntent(startedIntent).startCommand(0, 1)
        serviceStarted = true
        idle()
    }

    fun stopService() {
        service.destroy()
        serviceStarted = false
        idle()
    }

    fun clientRunning(): Boolean {
        // Runs the host's ps and looks for a process named boinc_client in its output.
        return ProcessBuilder("ps").start().inputStream.bufferedReader().readText().contains("boinc_client")
    }

    fun text(id: Int): String {
        return activity.get().findViewById<TextView>(id).text.toString()
    }

    fun broadcasts(action: String): List<Intent> {
        return shadowOf(app).broadcastIntents.filter { it.action == action }
    }

    fun idle(milliseconds: Long = 0) {
        // Advances the paused main looper's clock and runs everything due by then; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))
    }

    /**
     * Closes the activity and the service, so the client quits.
     */
    fun stop() {
        activity.pause().stop().destroy()
        // A service that was only created and never started is not destroyed.
        if (serviceStarted) stopService()
        idle()
    }
}
