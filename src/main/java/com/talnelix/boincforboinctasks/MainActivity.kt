/*
 * Starts, binds to and stops BoincService, and shows its status, the state of the external RPC
 * connection and the debug log. onStart either binds to a service already marked as running or
 * starts and binds it. Once onServiceConnected sets mBound, the activity calls the service
 * directly for pause and resume, suspend, debug and settings changes, and skips every such call
 * while unbound. A Handler timer, started in resume and stopped in onPause, refreshes charge,
 * battery and temperature every TIMER_UPDATE ms. Text statuses arrive through a receiver
 * registered in onCreate and removed in onDestroy, and the debug flags persist in a named
 * shared-preferences group.
 */
package com.talnelix.boincforboinctasks

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.talnelix.boincforboinctasks.fragment.SettingsFragment
import com.talnelix.boincforboinctasks.fragment.SettingsFragmentRpcExtern
import com.talnelix.boincforboinctasks.helper.About
import com.talnelix.boincforboinctasks.helper.ShowAlertDialog
import com.talnelix.boincforboinctasks.helper.xLog
import com.talnelix.boincforboinctasks.service.BoincService
import com.talnelix.boincforboinctasks.service.SettingsData
import com.talnelix.boincforboinctasks.service.guiExtern.RpcSettingsData

/**
 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
 */
const val MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1
/**
 * Lives at file level, so it outlasts one activity instance; only checkPermissionStorage sets it,
 * when it finds the storage permission already granted.
 */
var mPermissionAccessStorage = false
/**
 * Lives at file level, so a recreated activity knows whether to only bind or also start the
 * service; startService sets it, and stopServiceRun and onServiceDisconnected clear it.
 */
var mServiceRunning = false
val mBcId = BroadCastId()

/**
 * Milliseconds between status refreshes; TIMER_UPDATE_FIRST is the shorter delay before the first
 * refresh after startTimer.
 */
var TIMER_UPDATE = 2000L
var TIMER_UPDATE_FIRST = 500L
val LOG_TAG = "BOINC For BoincTasks"
val BOINC_EOL = '\u0003'

class MainActivity : AppCompatActivity() {
    /**
     * Lets timerRunnable stop re-posting itself once stopTimer has run.
     */
    private var mTimerRunning = false
    private var mTimerInterval = 0
    lateinit var mService: BoincService
    var mBound = false
    lateinit var mHandler: Handler
    /**
     * Countdown of timer ticks on which an unbound tick hides the progress bar; stopService sets
     * it to 3.
     */
    private var mProgressBarVisible = 0
    private lateinit var mTextView : TextView
    private lateinit var mTextGuiView : TextView
    private lateinit var mTextDebugView : TextView
    private lateinit var mProgressBar : ProgressBar
    private lateinit var mProgressBarTxt : TextView
    private lateinit var mSharedPreferences: SharedPreferences
    private var mbDebugLogState = false
    private var mbDebugLogToFile = false
    private var mbDebugLogShow = false
    /**
     * True while BOINC has been told to suspend; the pause button label always names the opposite,
     * next action.
     */
    private var mSuspend = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_BoincForBoincTasks)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val appName = getString(R.string.app_name)
        val bar = supportActionBar
        if (bar != null) {
            bar.title = "(1.8) " + appName
        }
        // Logging starts with file output off because the saved flag is read only below; a saved
        // true value is applied at the end of onCreate through checkPermissionStorage.
        xLog.start(this,mbDebugLogToFile)
        xLog.v("Start BOINC for BoincTasks: V: 1.8 (8)")
        mSharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_group), Context.MODE_PRIVATE)
        // Each flag is read only if its key exists, so a fresh install keeps the false defaults.
        if (mSharedPreferences.contains(getString(R.string.shared_preferences_debug_log_file))) {
            mbDebugLogToFile = mSharedPreferences.getBoolean(getString(R.string.shared_preferences_debug_log_file), false)
        }
        if (mSharedPreferences.contains(getString(R.string.shared_preferences_debug_log_show))) {
            mbDebugLogShow = mSharedPreferences.getBoolean(getString(R.string.shared_preferences_debug_log_show), false)
        }
        if (mSharedPreferences.contains(getString(R.string.shared_preferences_debug_log_state))) {
            mbDebugLogState = mSharedPreferences.getBoolean(getString(R.string.shared_preferences_debug_log_state), false)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mTextView = findViewById(R.id.TextViewStatus)
        mTextGuiView = findViewById(R.id.TextViewStatusGui)
        mTextDebugView = findViewById(R.id.TextViewDebugLog)
        mProgressBar = findViewById(R.id.progress_Bar)
        mProgressBarTxt = findViewById(R.id.progress_bar_text_view)
        mProgressBar.visibility = View.GONE
        mProgressBarTxt.visibility = View.GONE
        val buttonBoincPause = findViewById<Button>(R.id.button_boinc_pause)
        buttonBoincPause.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mSuspend) {
                    resumeBoinc()
                    buttonBoincPause.setText(getString(R.string.buttonSuspend))
                    mSuspend = false
                } else {
                    suspendBoinc()
                    buttonBoincPause.setText(getString(R.string.buttonResume))
                    mSuspend = true
                }
            }
        })

        // The receiver stays registered until onDestroy, so statuses still update while the
        // activity is paused.
        val filter = IntentFilter()
        filter.addAction(mBcId.idFromService)
        filter.addAction(mBcId.idFromExternConnectionM)
        registerReceiver(mBroadCastReceiver, filter)
        // Restores saved file logging: this either asks for storage permission or, if it is
        // already granted, restarts xLog with file output.
        if (mbDebugLogToFile) checkPermissionStorage()
    }

    /**
     * Runs again after each invalidateOptionsMenu, so the check marks in the debug submenu follow
     * the three debug flags.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val size = menu.size()
        for(item in 0 until size) {
            val menuItem = menu.getItem(item)
            when(menuItem.itemId) {
                R.id.menu_group_debug -> {
                    if(menuItem.hasSubMenu()) {
                        val subMenu: SubMenu = menuItem.subMenu
                        for (item2 in 0 until subMenu.size()) {
                            val subItem: MenuItem = subMenu.getItem(item2)
                            when (subItem.itemId) {
                                R.id.menu_item_debug_log_file -> {
                                    subItem.isChecked = mbDebugLogToFile
                                }
                                R.id.menu_item_debug_log_show -> {
                                    subItem.isChecked = mbDebugLogShow
                                }
                                R.id.menu_item_debug_log_state -> {
                                    subItem.isChecked = mbDebugLogState
                                }
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Turning file logging off needs no check; turning it on without a known grant goes
            // through checkPermissionStorage, whose outcome sets the flag.
            R.id.menu_item_debug_log_file -> {
                try {
                    if(mbDebugLogToFile) {
                        setDebugMenuItem(false)
                    } else {
                        if(!mPermissionAccessStorage) checkPermissionStorage() else setDebugMenuItem(true)
                    }
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            // The show and state flags are toggled, saved asynchronously with apply, and the menu
            // is rebuilt to update its check marks.
            R.id.menu_item_debug_log_show -> {
                try {
                    mbDebugLogShow = !mbDebugLogShow
                    val editor = mSharedPreferences.edit()
                    editor.putBoolean(getString(R.string.shared_preferences_debug_log_show), mbDebugLogShow).apply()
                    invalidateOptionsMenu()
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            R.id.menu_item_debug_log_state -> {
                try {
                    mbDebugLogState = !mbDebugLogState
                    val editor = mSharedPreferences.edit()
                    editor.putBoolean(getString(R.string.shared_preferences_debug_log_state), mbDebugLogState).apply()
                    // While unbound, the service gets the new state later from onServiceConnected.
                    if(mBound) {
                        mService.setDebug(mbDebugLogState)
                    }
                    // Clears the log view; the next timer tick fills it again.
                    mTextDebugView.text = ""
                    invalidateOptionsMenu()
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            // A started service leaves BOINC running, so the pause button goes back to its suspend
            // state.
            R.id.start_service -> {
                try {
                    startService()
                    findViewById<Button>(R.id.button_boinc_pause).setText(getString(R.string.buttonSuspend))
                    mSuspend = false
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            R.id.stop_service -> {
                try {
                    stopService()
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            // Opening a settings screen also stops appending the debug log to the status view;
            // this change is not saved to preferences.
            R.id.setup -> {
                try {
                    settingsFragment()
                    mbDebugLogShow = false
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            R.id.gui_setup -> {
                try {
                    guiSettingsFragment()
                    mbDebugLogShow = false
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
            R.id.about -> {
                try {
                    val about = About()
                    about.showAbout(this)
                } catch(e: Exception) {
                    xLog.e("MainActivity:onOptionsItemSelected:$e")
                }
            }
        }
        return true
    }

    /**
     * Runs before onResume on every return to the foreground, so the battery dialog can reappear
     * until the app is exempt.
     */
    override fun onStart() {
        super.onStart()
        checkBatteryOptimization(this)
        // If the service is already marked running, only a new binding is needed; otherwise
        // startService sets the flag, binds and starts it.
        if (mServiceRunning)
        {
            doBindService()
        }
        else
        {
            startService()
        }
    }

    /**
     * STOP_UPDATE pairs with the START_UPDATE sent when binding; the receiver from onCreate is
     * removed last.
     */
    override fun onDestroy() {
        sendToServiceStringGui("STOP_UPDATE")
        doUnbindService()
        unregisterReceiver(mBroadCastReceiver)
        super.onDestroy()
    }

    /**
     * Stops the status timer and tells a bound service that the screen is no longer visible.
     */
    override fun onPause() {
        stopTimer()
        if(mBound) {
            mService.setPause()
        }
        super.onPause()
    }

    override fun onResume() {
        resume()
        super.onResume()
    }

    /**
     * onServiceConnected also calls this, because binding completes asynchronously and mBound is
     * often still false during the first onResume.
     */
    fun resume() {
        if(mBound) {
            mService.setResume()
        }
        startTimer()
    }

    /**
     * mService becomes usable only inside onServiceConnected; every other method checks mBound
     * before touching it.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as BoincService.BTLocalBinder
            mService = binder.getService()
            mBound = true
            resume()
            mService.setDebug(mbDebugLogState)
        }

        // Called when the service process goes away; clearing the running flag makes the next
        // onStart start the service again.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mServiceRunning = false
            mBound = false
        }
    }

    /**
     * Battery-optimization exemptions exist only from Android M; the intent asks the user to
     * exempt this package, and any failure is only logged.
     */
    private fun checkBatteryOptimization(mContext: Context) {
        try {
            val pm = mContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = mContext.packageName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    mContext.startActivity(intent)
                } else {
                    xLog.v("MainActivity:Ignore Battery Optimizations, permission granted")
                }
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:checkBatteryOptimization:$e")
        }
    }

    /**
     * Refuses a second start; the flag is set before binding so that onStart and the menu agree
     * that the service is up.
     */
    private fun startService() {
        if(mServiceRunning) {
            showStatus("Service still running")
            return
        }
        mServiceRunning = true
        bindAndStartService()
    }

    /**
     * Shows the closing progress bar, pauses the timer and leaves the actual stop to
     * stopServiceRun 500 ms later.
     */
    private fun stopService() {
        val handler = Handler()
        mProgressBar.visibility = View.VISIBLE
        mProgressBarTxt.text = getString(R.string.dialog_boinc_client_close)
        mProgressBarTxt.visibility = View.VISIBLE
        mProgressBarVisible = 3
        stopTimer()
        handler.postDelayed(stopServiceRun, 500)
    }

    /**
     * The timer restarts first so that its unbound ticks can count down mProgressBarVisible.
     * Unbinding comes before stopService because a service that is still bound keeps running.
     */
    private val stopServiceRun: Runnable = object : Runnable {
        override fun run() {
            startTimer()
            if(mServiceRunning) {
                mServiceRunning = false
                doUnbindService()
                val intent = Intent(this@MainActivity, BoincService::class.java)
                stopService(intent)
            }
        }
    }

    /**
     * Both settings screens replace whatever frame_container holds; the FragmentManager creates
     * the fragment from its class.
     */
    private fun guiSettingsFragment() {
        val fm: FragmentManager = supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
        ft.replace(R.id.frame_container, SettingsFragmentRpcExtern::class.java,null,null)
        ft.commit()
    }

    private fun settingsFragment() {
        val fm: FragmentManager = supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
        ft.replace(R.id.frame_container, SettingsFragment::class.java,null,null)
        ft.commit()
    }

    /**
     * Binds first, then starts the service, as a foreground service from Android O on; a failure
     * is only logged, and mServiceRunning stays true.
     */
    private fun bindAndStartService() {
        try {
            doBindService()
            val intent = Intent(this, BoincService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch(e: Exception) {
            xLog.e("MainActivity:bindAndStartService:$e")
        }
    }

    /**
     * mIsBound records that bindService was called and mBound that the connection exists;
     * unbinding checks mIsBound.
     */
    private var mIsBound = false
    /**
     * Also broadcasts START_UPDATE so the external GUI side begins sending updates.
     */
    private fun doBindService() {
        bindService(Intent(this, BoincService::class.java), mConnection, BIND_AUTO_CREATE)
        mIsBound = true
        sendToServiceStringGui("START_UPDATE")
        xLog.v("MainActivity:doBindService")
    }

    /**
     * unbindService runs only after a bind request, and both flags are cleared either way so that
     * later calls skip the service.
     */
    private fun doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection)
        }
        mIsBound = false
        mBound = false
        xLog.v("MainActivity:doUnbindService")
    }

    /**
     * Suspend and resume reach BOINC only through a bound service; while unbound nothing is sent
     * and no status is shown.
     */
    private fun suspendBoinc() {
        if(mBound) {
            mService.boincPause()
            showStatus("Boinc suspend")
        }
    }

    private fun resumeBoinc() {
        if(mBound) {
            mService.boincResume()
            showStatus("Boinc resume")
        }
    }

    var mShutdownDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Handles plain status text from the service in the idStatus extra and external RPC connection
     * codes sent with idFromExternConnectionM.
     */
    private val mBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                val action = intent!!.action.toString()
                if (action == mBcId.idFromService) {
                    if(intent.hasExtra(mBcId.idStatus)) {
                        val message = intent.getStringExtra(mBcId.idStatus)
                        showStatus(message!!)
                    }
                } else if (action == mBcId.idBoincStatus) {

                } else if (action == mBcId.idFromExternConnectionM) {
                    var status = ""
                    val data = intent.getStringExtra("data")
                    val ipString = intent.getStringExtra("ip")
                    val timeString = intent.getStringExtra("time")
                    // Known codes map to string resources, some followed by the peer IP; an
                    // unknown or missing code leaves status empty, so only the time and prefix
                    // appear.
                    if (data != null) {
                        when(data) {
                            "TIMEOUT" ->  status = getString(R.string.status_rpc_extern_not_connected_time)
                            "IPNOT" -> status = getString(R.string.status_rpc_extern_ip_not_allowed) + " Ip: " + ipString
                            "NOWIFI" -> status = getString(R.string.status_rpc_extern_no_wifi)
                            "WIFI_NOT_ALLOWED" -> status = getString(R.string.status_rpc_extern_wifi_ip_not_allowed) + " Ip: " + ipString
                            "CONIPMATCH" -> status = getString(R.string.status_rpc_extern_ip_mismatch) + " Ip: " + ipString
                            "IDLE" -> status = getString(R.string.status_rpc_extern_idle)
                            "CLOSING" -> status = getString(R.string.status_rpc_extern_closing)
                            "START" -> status = getString(R.string.status_rpc_extern_starting)
                            "CON_ASK_MD5_GET_AES" -> status = getString(R.string.status_rpc_extern_use_hash)
                            "CON_ASK_AES_GET_MD5" -> status = getString(R.string.status_rpc_extern_use_encrypted)
                            "CON_NOT" -> status = getString(R.string.status_rpc_extern_not_connected)
                            "CON_NOT_AUTH" -> status = getString(R.string.status_rpc_extern_password)
                            "CON_OK" -> status = getString(R.string.status_rpc_extern_connected) + " Ip: " + ipString
                        }
                    }
                    val extern = getString(R.string.rpcExternStatus)
                    // Only the latest state is shown: for CON_OK at time T the text is a newline,
                    // T, a colon, the rpcExternStatus text, the connected text, then " Ip: " and
                    // the address.
                    val fullStatus = "\n$timeString:$extern$status"
                    mTextGuiView.text = fullStatus
                }
            } catch (e: Exception) {
                xLog.e("MainActivity:onReceive:$e")
            }
        }
    }

    /**
     * Public so that code holding the activity can post status text; a failure is only logged.
     */
    fun showStatus (msg : String) {
        try {
            mTextView.text = msg
        } catch (e: Exception) {
            xLog.e("MainActivity:showStatus:$e")
        }
    }

    /**
     * Sends an implicit broadcast with action RPC_EXTERN and the command in the STRING extra;
     * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach apps that are in the stopped state.
     */
    private fun sendToServiceStringGui(string: String) {
        val intent = Intent()
        intent.action = "RPC_EXTERN"
        intent.putExtra("STRING", string)
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        sendBroadcast(intent)
    }

    /**
     * Settings from the settings screens reach the service only while bound; otherwise the data is
     * dropped.
     */
    fun guiRestart(data: RpcSettingsData) {
        if(mBound) {
            mService.guiRestart(data)
        }
    }

    fun changedSettings(data: SettingsData) {
        if(mBound) {
            mService.changedSettings(data)
        }
    }

    /**
     * If the permission is missing, the answer comes later in onRequestPermissionsResult; if it is
     * already granted, file logging is enabled at once.
     */
    private fun checkPermissionStorage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE)
        } else {
            setDebugMenuItem(true)
            mPermissionAccessStorage = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array, as on a cancelled request, counts as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setDebugMenuItem(true)
                } else {
                    val title = getString(R.string.permission_access_memory_title)
                    val info = getString(R.string.permission_access_memory_deny)
                    ShowAlertDialog.showDialog(this, title, info)
                    setDebugMenuItem(false)
                }
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

    private fun setDebugMenuItem(bDebug: Boolean) {
        val editor = mSharedPreferences.edit()
        // commit writes synchronously, so the flag is saved before logging restarts with the new
        // file setting.
        editor.putBoolean(getString(R.string.shared_preferences_debug_log_file), bDebug).commit()
        mbDebugLogToFile = bDebug
        invalidateOptionsMenu()
        xLog.start(this,mbDebugLogToFile)
        xLog.v("Start BOINC (setDebug) for BoincTasks: V: 1.8 (8)")
    }

    /**
     * Each start makes a fresh Handler; the first tick comes after TIMER_UPDATE_FIRST and later
     * ones every TIMER_UPDATE.
     */
    private fun startTimer() {
        mTimerInterval = 0
        mHandler = Handler()
        mHandler.postDelayed(timerRunnable, TIMER_UPDATE_FIRST)
        mTimerRunning = true
    }

    /**
     * Removes pending ticks; clearing mTimerRunning also keeps a tick that is already running from
     * posting again.
     */
    private fun stopTimer() {
        mHandler.removeCallbacks(timerRunnable)
        mTimerRunning = false
    }

    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            timerRun()
            if (mTimerRunning) {
                mHandler.postDelayed(this, TIMER_UPDATE)
            }
        }
    }

    /**
     * While bound, builds text such as "Charging: yes, Battery: 85%, Temperature: 31°C" and
     * appends the debug log when the show flag is set; while unbound it only counts down the
     * progress-bar ticks.
     */
    private fun timerRun() {
        try {
            if (mBound) {
                var status = "Charging: "
                if(mService.mDeviceStatus.isChargingReal()) {
                    status += "yes"
                } else {
                    status += "no"
                }
                val battery = mService.mDeviceStatus.batteryReal()
                status += ", Battery: " + battery + "%"
                status += ", Temperature: " + mService.mDeviceStatus.temperature() + "\u00B0C"
                status += "\n\n"
                if (mbDebugLogShow) {
                    status += xLog.readDebugLog()
                }
                mTextDebugView.text = "\n" + status
            } else {
                // Post-decrement: starting at 3, ticks with 3, 2 and 1 hide the bar, and the value
                // then keeps falling below zero.
                if(mProgressBarVisible-- > 0) {
                    mProgressBar.visibility = View.GONE
                    mProgressBarTxt.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:timerRun:$e")
        }
    }

}
