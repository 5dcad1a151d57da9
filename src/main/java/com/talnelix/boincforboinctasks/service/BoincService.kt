/*
 * Runs a foreground Android service that starts a BOINC client, keeps it alive and reports its
 * state to the app through broadcasts. onStartCommand creates the notification channel and shows
 * the foreground notification. It then runs boincStart, which sets up and authorizes the client,
 * starts the external GUI RPC server and loads settings, and finally starts a 4-second watchdog on
 * a Handler. Each watchdog tick refreshes the device status and, from the charging and
 * authorization state, either stops BOINC, schedules a restart through a tick countdown, or
 * reports status and results, then refreshes the notification and the RPC server. A registered
 * receiver handles external restart requests and relays commands from another app to the RPC
 * client, answering with chunked, permission-restricted broadcasts; bound clients reach the
 * service through the binder to push settings, pause and debug flags.
 */
package com.talnelix.boincforboinctasks.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.talnelix.boincforboinctasks.BroadCastId
import com.talnelix.boincforboinctasks.MainActivity
import com.talnelix.boincforboinctasks.R
import com.talnelix.boincforboinctasks.helper.getTime
import com.talnelix.boincforboinctasks.helper.xLog
import com.talnelix.boincforboinctasks.service.guiExtern.GuiExternServer
import com.talnelix.boincforboinctasks.service.guiExtern.RpcSettingsData

class BoincService : Service() {

    private val mBinder : BTLocalBinder = BTLocalBinder()

    private lateinit var mBcId: BroadCastId
    private lateinit var mBoinc: BoincClient
    private lateinit var mRpcServer: GuiExternServer
    private var mIsServiceRunning = false

    private var mSettingsData = SettingsData()
    private var mbNoticeRunning = false
    /**
     * Forces the next noticeRunning call to redraw the notification even when the running state
     * has not changed; it starts true and changedSettings sets it true again.
     */
    private var mbNoticeRunningInvalid = true
    /**
     * -1 means no restart is pending; a positive value counts down watchdog ticks until
     * restartBoinc runs. A value of 2 set during a tick is decremented to 1 on the next tick and
     * to 0 on the one after, so the restart comes two ticks, about 8 seconds, later.
     */
    private var mRestartCount = -1

    private var mManager : ConnectivityManager? = null

    private lateinit var mNotification: Notification

    private var mDebugLogState = false

    /**
     * App-level pause only: it changes which status text timerRun sends while on battery and never
     * touches BOINC itself.
     */
    private var mAppPause = false

    var mDeviceStatus = DeviceStatus()
    private val mBroadCastReceiver = ServiceBroadcastReceiver()
    /**
     * Replaced by a new Handler on every startWatchdogTimer call, which first removes the pending
     * runnable from the old one.
     */
    lateinit var mHandler: Handler

    private var mBoincStarted = false
    private var mBoincClientAuthorized = false
    /**
     * While true, timerRunnable reposts itself; stopWatchdogTimer clears it so the chain ends.
     */
    private var mbTimerRunning = false
    private var mTimerInterval = 0
    /**
     * Set while a tick's body runs and cleared on every normal exit. If an exception leaves it
     * set, later ticks only count mTimerUnlockTimer; the sixth skipped tick reaches 6 > 5 and
     * clears the lock, and normal work resumes on the tick after.
     */
    private var mbTimerLock = false
    private var mTimerUnlockTimer = 0

    private lateinit var mRpcSettingsData: RpcSettingsData

//  watchdog, called every 4 seconds
    private val timerRunnable: Runnable = object : Runnable {
        // The first run comes 1 second after startWatchdogTimer, and every later run 4 seconds
        // after the previous one.
        override fun run() {
            timerRun()
            if (mbTimerRunning) {
                mHandler.postDelayed(this, 4000)
            }
        }
    }

    /**
     * Local binding only: callers in the same process get the service instance and call its public
     * methods directly.
     */
    inner class BTLocalBinder : Binder() {
        fun getService(): BoincService = this@BoincService
    }

    override fun onCreate() {
        mBcId = BroadCastId()
        mBoinc = BoincClient()
        mRpcServer = GuiExternServer()
        this.mIsServiceRunning = true
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.wifi.STATE_CHANGE")
        intentFilter.addAction(mBcId.idToService)
        intentFilter.addAction(mBcId.idFromExternToServiceRestart)
        intentFilter.addAction(mBcId.idAppToBoincForBoincTasks)


        // Registered with a permission, so only senders holding it can deliver these actions to
        // the receiver.
        registerReceiver(mBroadCastReceiver, intentFilter, mBcId.idAppExchangePermission, null)
        xLog.v("Service: onCreate")
    }

    /**
     * The steps run in order: stop BOINC and the RPC server, leave the foreground, tell the app,
     * unregister. An exception skips the remaining steps, but the watchdog is still stopped
     * because that call sits outside the try.
     */
    override fun onDestroy() {
        try {
            boincStop()
            this.mIsServiceRunning = false
            stopForeground(true)
            val serviceInactive = getString(R.string.status_service_stopped)
            sendToApplication(serviceInactive)
            unregisterReceiver(mBroadCastReceiver)
        } catch (e : Exception) {
            xLog.v("Service:onDestroy:$e")
        }
        stopWatchdogTimer()
        super.onDestroy()
        xLog.v("Service:onDestroy")
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. Each call reruns
     * boincStart and restarts the watchdog; the channel must exist before the notification is
     * posted on API 26 and later.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        setNotification(R.drawable.service_icon,"Active")
        sendToApplication("Service Started")
        xLog.v("Service:onStartCommand:Service Started")
        boincStart()
        startWatchdogTimer()
        return START_STICKY
    }

    /**
     * Rebuilds the notification each time and passes the same id 1 to startForeground, so the new
     * one replaces the shown one. Low priority and alert-once keep the frequent updates quiet;
     * tapping it opens MainActivity the way the launcher would.
     */
    fun setNotification(icon:Int,msg: String) {
        val notificationIntent = Intent(this,MainActivity::class.java)
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        try {
            mNotification =
                NotificationCompat.Builder(this, "BoincForBoincTasksServiceChannel")
                    .setContentTitle("BOINC for BoincTasks 1.8")
                    .setContentText(msg)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build()
            startForeground(1, mNotification)
        } catch (e :Exception){
            xLog.e("Service:setNotification:$e")
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    fun guiRestart(data: RpcSettingsData) {
         // Stored so that later watchdog ticks restart the RPC server with these settings instead
         // of the ones loaded at start.
         mRpcSettingsData = data
        val ip = mDeviceStatus.getWifiIp()
        mRpcServer.restart(ip,mBoinc,data, true)
    }

    fun changedSettings(data: SettingsData){
        // Marks the notification stale so that a change of the notice setting takes effect on the
        // next tick, even if the running state is the same.
        mbNoticeRunningInvalid =true
        mSettingsData = data
        mDeviceStatus.setMinBattery(data.batteryLevel)
        mDeviceStatus.setRunOnBattery(data.runOnBatteries)
    }

    fun setDebug(debugLogState:Boolean){
        mDebugLogState = debugLogState
    }

    /**
     * Authorization is checked twice: the result of clientSetup, then the RPC client's own
     * isAuthorized. Only when both pass are the RPC server started, mBoincStarted set and the
     * battery settings loaded. If clientSetup fails, nothing is reported and the watchdog handles
     * recovery.
     */
    private fun boincStart() {
        try {
            mBoinc.setup(this)
            mBoincClientAuthorized = mBoinc.clientSetup()
            if (mBoincClientAuthorized) {
                if (mBoinc.mRpcClient.isAuthorized())
                {
                    mDeviceStatus.set(this)
                    mBoinc.reportDeviceStatus(mDeviceStatus)
                    sendToApplication("BOINC client started")
                    xLog.v("Service:boincStart: BOINC client started and authorized")
                    val ip = mDeviceStatus.getWifiIp()
                    val ip2 = mDeviceStatus.getWifiIp2()
                    xLog.v("Service:boincStart: My IP is: $ip - $ip2")
                    // The GUI settings must be loaded before the server starts; timerRun later
                    // reuses this field on every server restart.
                    mRpcSettingsData =  getPreferencesGui()
                    mRpcServer.start(ip, mBoinc,mRpcSettingsData)
                    mRpcServer.command("START_UPDATE")
                    mBoincStarted = true
                    mSettingsData = getPreferences()
                    mDeviceStatus.setMinBattery(mSettingsData.batteryLevel)
                    mDeviceStatus.setRunOnBattery(mSettingsData.runOnBatteries)
                } else {
                    // to avoid further checks
                    mBoincClientAuthorized = false
                    sendToApplication("Failed Boinc client running, but not Authorized ")
                    xLog.e("Service:boincStart:Not Authorized")
                }
            }
        } catch (e:Exception) {
            xLog.e("Service:boincStart:$e")
        }
    }

    /**
     * The RPC server is shut down before the client. Clearing both flags makes the watchdog treat
     * the client as neither started nor authorized.
     */
    private fun boincStop() {
        try {
            mRpcServer.shutDown()
            mBoinc.closeDown()
            sendToApplication("BOINC shut down")
            mBoincStarted = false
            mBoincClientAuthorized = false
        } catch (e:Exception) {
            xLog.e("Service:boincStop:$e")
        }
    }

    private fun restartBoinc() {
        xLog.v("Service:restartBoinc")
        try {
            boincStop()
            boincStart()
        } catch (e:Exception) {
            xLog.e("Service:boincRestart:$e")
        }
    }

    /**
     * Only marks the device status as suspended; the client learns of it when the next tick calls
     * reportDeviceStatus.
     */
    fun boincPause ()
    {
        mDeviceStatus.setSuspend()
        xLog.v("Service:boincPause")
    }

    /**
     * Restarting the watchdog makes the next tick come after 1 second instead of up to 4, so the
     * resumed status reaches the client quickly.
     */
    fun boincResume ()
    {
        stopWatchdogTimer()
        startWatchdogTimer()
        mDeviceStatus.setResume()
        xLog.v("Service:boincResume")
    }

    fun setPause ()
    {
        // this pause for the app only, no change in BOINC operation.
        mAppPause = true
    }

    fun setResume ()
    {
        // resume the app
        mAppPause = false
    }

    /**
     * Each key has a default, so the non-null assertions hold for a normal preference store. An
     * exception returns the object partly filled, with defaults in the remaining fields.
     */
    private fun getPreferencesGui() : RpcSettingsData {

        val rpcSettingsData = RpcSettingsData()

        try {

            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            rpcSettingsData.externEnabled =  preferences.getBoolean("rpcExternEnable", false)
            rpcSettingsData.externEncryption =  preferences.getBoolean("rpcExternEncryption", true)
            rpcSettingsData.externPasswrd =  preferences.getString("rpcExternPasswrd", "").toString()
            // The port is kept as a string; an unset preference gives "31416".
            rpcSettingsData.port =  preferences.getString("rpcExternPort", "31416").toString()
            rpcSettingsData.ipAllowed1 = preferences.getString("rpcExternAllowIp1", "")!!
            rpcSettingsData.ipAllowed2 = preferences.getString("rpcExternAllowIp2", "")!!
            rpcSettingsData.ipAllowed3 = preferences.getString("rpcExternAllowIp3", "")!!
            rpcSettingsData.ipAllowed4 = preferences.getString("rpcExternAllowIp4", "")!!
            rpcSettingsData.ipAllowedWiFi1 = preferences.getString("rpcExternAllowWfIp1", "")!!
            rpcSettingsData.ipAllowedWiFi2 = preferences.getString("rpcExternAllowWfIp2", "")!!
            rpcSettingsData.ipAllowedWiFi3 = preferences.getString("rpcExternAllowWfIp3", "")!!
            rpcSettingsData.ipAllowedWiFi4 = preferences.getString("rpcExternAllowWfIp4", "")!!

        } catch (e : Exception) {
            xLog.e("Service:getPreferencesGui:$e")
        }

        return rpcSettingsData
    }

    private fun getPreferences() : SettingsData {

        val settingsData = SettingsData()

        try {

            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            settingsData.notice =  preferences.getBoolean("settingsNotice", true)
            settingsData.keepAliveOnBatteries  =  preferences.getBoolean("settingsOnBatteriesKeepAlive", false)
            settingsData.runOnBatteries =  preferences.getBoolean("settingsOnBatteriesRun", false)
            val minBattStr =  preferences.getString("settingsMinBattInt", "90")
            // Non-digits are stripped before parsing, so "85%" becomes 85. A value with no digits
            // makes toInt throw; the catch then returns the earlier fields as set and batteryLevel
            // at its SettingsData default.
            val minBatt = minBattStr.toString().filter{it.isDigit()}.toInt()
            settingsData.batteryLevel = minBatt

        } catch (e : Exception) {
            xLog.e("Service:getPreferences:$e")
        }

        return settingsData
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. The id must match the one the builder in
        // setNotification uses, and creating an existing channel again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "BoincForBoincTasksServiceChannel",
                "BoincForBoincTasks Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Status text goes out under the idFromService action with the idStatus extra.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get it too.
     */
    fun sendToApplication(data: String) {
        try {
            val i = Intent()
            i.action = mBcId.idFromService
            i.putExtra(mBcId.idStatus, data)
            i.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(i)
        } catch (e : Exception) {
            xLog.e("Service:sendToApplication:$e")
        }
    }

    /**
     * Uses the same action as sendToApplication, so receivers tell the two apart by the extra key,
     * here an int under idBoincStatus.
     */
    fun boincStatusToApplication(running: Int) {
        try {
            val i = Intent()
            i.action = mBcId.idFromService
            i.putExtra(mBcId.idBoincStatus, running)
            i.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(i)
        } catch (e: Exception) {
            xLog.e("Service:sendToApplication:$e")
        }
    }

    private fun startWatchdogTimer() {
        mTimerInterval = 0
        // Removing the runnable from the old handler first means a second start, as in
        // boincResume, does not leave two reposting chains running.
        if (::mHandler.isInitialized) mHandler.removeCallbacks(timerRunnable)
        mHandler = Handler()
        mHandler.postDelayed(timerRunnable, 1000)
        mbTimerRunning = true
    }

    private fun stopWatchdogTimer() {
        mHandler.removeCallbacks(timerRunnable)
        mbTimerRunning = false
    }

    /**
     * The order of checks matters. On battery, a started but unauthorized client gets either a
     * restart in two ticks (keep alive) or a stop. On the charger, an unauthorized client gets a
     * restart in ten ticks. Any other unauthorized case only reports "not running". An authorized
     * client gets a device-status report and a results message.
     */
    private fun timerRun () {
        // watchdog timer, called every 4 seconds
        // to avoid multiple invocation.
        try {
            if (mbTimerLock) {
                mTimerUnlockTimer++
                if (mTimerUnlockTimer > 5) {
                    mbTimerLock = false
                    mTimerUnlockTimer = 0
                }
                xLog.e("Service:timerRun:SERIOUS TimerLock: $mTimerUnlockTimer")
                return
            }

            // The countdown runs before the status checks, so a pending restart fires even on
            // ticks that return early below.
            if (mRestartCount != -1) {
                mRestartCount--
                if (mRestartCount == 0) {
                    restartBoinc()
                    mRestartCount = -1
                }
            }

            val timeStr  = getTime()

            val timeAndStatus = "$timeStr:BOINC client "

            mbTimerLock = true
            // need to set the device status
            mDeviceStatus.set(this)
            // Read once, so every branch in this tick uses the same charging state.
            val charging = mDeviceStatus.isCharging

            if (!charging) {
                if (mBoincStarted && !mBoincClientAuthorized) {
                    if (mSettingsData.keepAliveOnBatteries) {
                        // A restart is scheduled only when none is pending; otherwise every tick
                        // would push the restart back again.
                        if (mRestartCount == -1) {
                            sendToApplication(timeAndStatus + getString(R.string.status_service_restart))
                            xLog.v("Service:timerRun:restartBoinc:Restart OnAcPower")
                            mRestartCount = 2
                            noticeRunning(false)
                        }
                        mbTimerLock = false
                        return
                    } else {
                        sendToApplication(timeAndStatus + getString(R.string.status_service_not_charging_closedown))
                        xLog.v("Service:timerRun:boincStop:Not charging")
                        boincStop()
                        mbTimerLock = false
                        noticeRunning(false)
                        return
                    }
                }
            } else {
                // Even when another client holds the port, a restart is still scheduled. The value
                // 10 means about 40 seconds.
                if (!mBoincClientAuthorized) {
                    if (mBoinc.mRpcClient.isOtherClientRunning()) {
                        sendToApplication(timeAndStatus + getString(R.string.status_service_other))
                    } else {
                        sendToApplication(timeAndStatus + getString(R.string.status_service_restart))
                    }
                    if (mRestartCount == -1) {
                        mRestartCount = 10
                        xLog.v("Service:timerRun:restartBoinc:Restart charging")
                    }
                    mbTimerLock = false
                    noticeRunning(false)
                    return
                }
            }

            // Reached, for example, on battery when the client never started or never passed
            // authorization.
            if (!mBoincClientAuthorized) {
                sendToApplication(timeAndStatus + getString(R.string.status_service_not_running_on_batteries) + " na")
                mbTimerLock = false
                noticeRunning(false)
                return
            }

            // A failed report is retried once after 100 ms before the client is treated as hung.
            var ok = mBoinc.reportDeviceStatus(mDeviceStatus)

            if (!ok) {
                // try again one time after a short wait
                Thread.sleep(100)
                ok = mBoinc.reportDeviceStatus(mDeviceStatus)
            }

            if (ok)
            {
                // When the app is paused, results are still sent on the charger; on battery only
                // the pause text goes out.
                if (mAppPause) {
                    if (charging) {
                        sendToApplication(timeAndStatus + "running\n" + mBoinc.getResults(mDebugLogState))
                    } else {
                        sendToApplication(timeAndStatus + getString(R.string.status_service_pause))
                    }
                } else {
                    sendToApplication(timeAndStatus + "running\n" + mBoinc.getResults(mDebugLogState))
                }
            } else {
               // error on device status, maybe BOINC is hung
                mBoincClientAuthorized = false
                noticeRunning(false)
            }
            // notification needs to be checked again, device status could have been set.
            noticeRunning(true)
            // restart the server if needed
            val ip = mDeviceStatus.mCurrentWiFiIp
            // The current WiFi address is passed on every tick, so the server follows address
            // changes with the latest settings.
            mRpcServer.restart(ip,mBoinc,mRpcSettingsData)
            mbTimerLock = false
        } catch (e : Exception) {
            xLog.e("timerRun:sendAppExchange:$e")
        }
    }

    /**
     * Chunks of 16384 chars are numbered from 0 and the last one gets -1. A 40000-char reply sends
     * "0", "1" and "-1" (7232 chars); a short reply sends one part, "-1". An empty reply gives no
     * chunks, so nothing is sent.
     */
    fun sendAppExchange(id:String, msg:String) {
        try {
            // message to bfbt needs to be send in parts.
            // bfbt needs to know when its done: the last part gets index -1.
            val part = msg.chunked(16384)
            var idx = 0
            val max = part.count()-1
            part.forEach {
                var partCount = idx
                if (idx==max) {
                    partCount = -1
                }
                sendAppExchangePart(partCount.toString(),id,it)
                idx++
            }
        } catch (e : Exception) {
            xLog.e("Service:sendAppExchange:$e")
        }
    }

    /**
     * The hash is the client's MD5 auth token only while BOINC is started and authorized;
     * otherwise it is "error", so the receiver can reject the reply. Only receivers holding the
     * exchange permission get it.
     */
    private fun sendAppExchangePart(part:String,id:String,msg:String) {

        try {
            val appExchange = Intent()
            appExchange.action = mBcId.idAppFromBoincForBoincTasks
            appExchange.putExtra(mBcId.idAppExchangeId, id)
            appExchange.putExtra(mBcId.idAppExchangeIdx, part)
            var hash = "error"
            if (mBoincStarted && mBoincClientAuthorized) {
                hash = mBoinc.mRpcClient.mMd5AuthToken
            }
            appExchange.putExtra(mBcId.idAppExchangeHash, hash)
            appExchange.putExtra(mBcId.idAppExchangeReply, msg)
            sendBroadcast(appExchange, mBcId.idAppExchangePermission)
        } catch (e : Exception) {
            xLog.e("Service:sendAppExchangePart:$e")
        }
    }

    /**
     * Uses isChargingReal and batteryReal rather than the isCharging value the watchdog decides
     * on; the reply-info extra carries the current time.
     */
    private fun sendAppExchangeInfo() {

        try {
            val appExchange = Intent()
            appExchange.action = mBcId.idAppFromBoincForBoincTasks
            var charging = "no"
            if (mDeviceStatus.isChargingReal()) {
                charging = "yes"
            }
            appExchange.putExtra(mBcId.idAppExchangeCharging, charging)
            appExchange.putExtra(mBcId.idAppExchangeBattery, mDeviceStatus.batteryReal().toString())
            appExchange.putExtra(mBcId.idAppExchangeTemperature, mDeviceStatus.temperature().toString())
            appExchange.putExtra(mBcId.idAppExchangeReplyInfo, getTime())
            sendBroadcast(appExchange, mBcId.idAppExchangePermission)
        } catch (e : Exception) {
            xLog.e("Service:sendAppExchangePart:$e")
        }

    }

    /**
     * Redraws only on a change of running state or a stale flag, so the notification is not
     * rebuilt every 4 seconds. With notices off, the plain "Active" notification is restored once
     * after a settings change.
     */
    private fun noticeRunning(bRunning:Boolean)
    {
        if (mSettingsData.notice) {
            if ((mbNoticeRunning != bRunning) || (mbNoticeRunningInvalid )) {
                mbNoticeRunningInvalid = false
                mbNoticeRunning = bRunning
                var message = getString(R.string.status_notice_running)
                if (!bRunning) {
                    message = getString(R.string.status_notice_stop)
                }
                sendNotice(bRunning, message)
            }
        } else {
            if (mbNoticeRunningInvalid) {
                mbNoticeRunningInvalid = false
                setNotification(R.drawable.service_icon, "Active")
            }
        }
    }

    private fun sendNotice(bRunning : Boolean, status : String) {
        var boincIcon = R.drawable.service_icon
        if (!bRunning) {
            boincIcon = R.drawable.service_icon_inactive
        }
        setNotification(boincIcon, status)
    }

    /**
     * Runs on the thread the receiver was registered on, so the synchronous RPC calls below block
     * it until the reply arrives.
     */
    inner class ServiceBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                // A null intent throws here and is caught and logged below.
                val action = intent!!.action.toString()
                when (action) {
                    // A failed connect, or an exception while connecting, schedules a restart in
                    // two ticks unless one is already pending. The GUI settings are then reloaded
                    // and the server started either way.
                    mBcId.idFromExternToServiceRestart -> {
                        try {
                            if (!mBoinc.connectClient()) {
                                if (mRestartCount == -1) {
                                    mRestartCount = 2
                                }
                            }
                        } catch (e:Exception) {
                            if (mRestartCount == -1) {
                                mRestartCount = 2
                            }
                            xLog.e("Service:ServiceBroadcastReceiver:Gui server restart:$e")
                        }
                        mRpcSettingsData =  getPreferencesGui()
                        val ip = mDeviceStatus.getWifiIp()
                        mRpcServer.start(ip, mBoinc, mRpcSettingsData)
                        xLog.v("Service:ServiceBroadcastReceiver:GUI Server asks for a restart")
                    }
                    mBcId.idAppToBoincForBoincTasks -> {
                        // The command is passed to the RPC client as it is. The reply is sent back
                        // under the caller's id, so the requester can match the chunked parts to
                        // its request.
                        if (intent.hasExtra(mBcId.idAppExchangeCommand)) {

                            val command = intent.getStringExtra(mBcId.idAppExchangeCommand)!!
                            val id = intent.getStringExtra(mBcId.idAppExchangeId)!!
                            mBoinc.mRpcClient.sendRequest(command)
                            val reply = mBoinc.mRpcClient.receiveReply()
                            sendAppExchange(id, reply)
                        }
                        if (intent.hasExtra(mBcId.idAppExchangeCommandInfo)) {
                            // The value is read but not used; only the presence of the extra
                            // triggers the info reply.
                            intent.getStringExtra(mBcId.idAppExchangeCommandInfo)!!
                            sendAppExchangeInfo()
                        }
                    }
                }
            } catch (e:Exception) {
                xLog.e("Service:ServiceBroadcastReceiver:$e")
            }
        }
    }
}
