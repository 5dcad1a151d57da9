/*
 * Tracks power, battery and Wi-Fi state by polling: the service calls set repeatedly, and set
 * reloads the IP on every fifth call and the battery on every seventh call. The battery is also
 * read on every call while the reported charge is above 80 and on the next call after setResume.
 * The IP comes from WifiManager, with the first non-loopback IPv4 address as a fallback. Battery
 * readings come from the sticky battery intent and are adjusted by the run-on-battery and
 * minimum-level settings.
 */
package com.talnelix.boincforboinctasks.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import com.talnelix.boincforboinctasks.helper.xLog
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/**
 * Dotted form of a zero address, used as the marker for no connection.
 */
val WIFI_NOT_CONNECTED: String = "0.0.0.0"

class DeviceStatus {
    var isOnACPower = true
    var isOnUSBPower = true
    var isUserActive = false

    var batteryChargePct = 100

    var batteryTemperatureCelsius = 25

    var batteryState: Int = -1
    private var mRunOnBatteries = false
    var isWiFiOnline = false
    var mCurrentWiFiIp: String = WIFI_NOT_CONNECTED
    private var mCurrentWiFiIpR1: String = WIFI_NOT_CONNECTED
    private var mCurrentWiFiIpR2: String = WIFI_NOT_CONNECTED
    private var mBattCheck = 100
    private var mWiFiCheck = 100
    private var mMinBattLevel = 90
    private var batteryChargePctReal = 90
    private var isOnACPowerReal = false

    fun set(serviceIn: BoincService) {
        // The old value is compared: starting at 100 makes the first call check, then after a
        // reset the values 0 to 3 skip and 4 triggers.
        if (mWiFiCheck++ > 3) {
            mCurrentWiFiIpR1 = wifiManagerIp(serviceIn)
            if (mCurrentWiFiIpR1 == WIFI_NOT_CONNECTED){
                mCurrentWiFiIpR2 = firstInterfaceIp()
                mCurrentWiFiIp = mCurrentWiFiIpR2
            } else {
                mCurrentWiFiIp = mCurrentWiFiIpR1
            }
            isWiFiOnline = mCurrentWiFiIp != WIFI_NOT_CONNECTED
            mWiFiCheck = 0
        }
        // Above 80 percent the counter is forced high, so the battery is read on every call.
        if(batteryChargePct>80){
            mBattCheck = 100
        }
        // Otherwise, counting up from 0, the values 0 to 5 skip and 6 triggers the read.
        if (mBattCheck++ > 5) {
            determineBatteryStatus(serviceIn)
            mBattCheck = 0
        }
    }

    fun getWifiIp(): String {
        return mCurrentWiFiIp
    }

    fun getWifiIp1(): String {
        return mCurrentWiFiIpR1
    }

    fun getWifiIp2(): String {
        return mCurrentWiFiIpR2
    }

    /**
     * Returns the adjusted state, which is true whenever running on batteries is allowed;
     * isChargingReal gives the measured state.
     */
    val isCharging: Boolean
        get() = isOnACPower

    fun isChargingReal(): Boolean {
        return isOnACPowerReal
    }

    fun batteryReal(): Int {
        return batteryChargePctReal
    }

    fun batteryBoinc(): Int {
        return batteryChargePct
    }

    fun temperature(): Int {
        return batteryTemperatureCelsius
    }

    fun setSuspend() {
        isUserActive = true
    }

    /**
     * Also forces a battery read on the next set call.
     */
    fun setResume() {
        isUserActive = false
        fastBattCheck()
    }

    fun setMinBattery(batt: Int) {
        mMinBattLevel = batt
    }

    fun setRunOnBattery(run: Boolean) {
        mRunOnBatteries = run
    }

    private fun fastBattCheck() {
        mBattCheck = 100
    }

    private fun wifiManagerIp(context: BoincService): String {
        var ret : String = WIFI_NOT_CONNECTED
        try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipAddress = wifiInfo.ipAddress
            val inetAddress = InetAddress.getByAddress(
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array()
            )
            ret = inetAddress.hostAddress
        } catch (e: Exception) {
            xLog.e("DeviceStatus:wifiManagerIp:$e")
        }
        return ret
    }

    private fun firstInterfaceIp(): String {
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            // Returns the first non-loopback IPv4 address in enumeration order, which need not
            // belong to Wi-Fi; on error or no match it returns the marker.
            for (intf in interfaces) {
                val addrs: List<InetAddress> = Collections.list(intf.getInetAddresses())
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        if (addr is Inet4Address) {
                            return addr.hostAddress
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return WIFI_NOT_CONNECTED
    }

    private fun determineBatteryStatus(context: Context) {
        try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Are we charging / charged?
            val batteryStatus = context.registerReceiver(null, ifilter)
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            isOnACPowerReal = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL

            if (mRunOnBatteries) {
                isOnACPower = true
            } else {
                isOnACPower = isOnACPowerReal
            }

            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Example: level 45 with scale 50 gives 90.0 percent.
            val batteryPct: Float? = if (batteryStatus != null) level * 100 / scale.toFloat() else null
            if (batteryPct != null) {
                batteryChargePctReal = batteryPct.toInt()
                // The charge is shifted by 90 minus the minimum setting: real 60 with minimum 70
                // gives 80, and at minimum 90 it equals the real value.
                batteryChargePct = batteryChargePctReal + (90 - mMinBattLevel)
            }
            val temp = (batteryStatus?.getIntExtra(
                BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0f
            if (batteryStatus != null) {
                batteryTemperatureCelsius = temp.toInt()
            }
        } catch (e: Exception) {
        }
    }

}
