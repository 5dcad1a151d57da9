/*
 * Installs, starts and talks to a native BOINC client process on the device. setup must run first
 * to fill in the paths and names from string resources. clientSetup then compares the bundled
 * binary's MD5 with the installed copy and stops any running client, first by RPC quit, then
 * SIGQUIT, then SIGKILL. It reinstalls the assets when the hashes differ, launches the client as a
 * daemon and retries the RPC connection. Once connected, the synchronized request methods build
 * XML messages in one shared StringBuilder, send them through mRpcClient and count a reply
 * containing "<success" as success.
 */
package com.talnelix.boincforboinctasks.service

import android.content.Context
import android.os.Build
import android.os.Process
import com.talnelix.boincforboinctasks.R
import com.talnelix.boincforboinctasks.helper.copyToFile
import com.talnelix.boincforboinctasks.helper.containsAny
import com.talnelix.boincforboinctasks.helper.xLog
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.lang.Thread.sleep
import java.util.Locale
import okio.Source
import okio.buffer
import okio.source

class BoincClient
{
    lateinit var mContext: Context
    lateinit var mBoincWorkingDir: String
    // Created fresh in clientSetup. getResults and closeDown use it outside any try, so they must
    // only be called after clientSetup.
    lateinit var mRpcClient: RpcClient
    private lateinit var mFileNameClient: String
    private lateinit var mFileNameCABundle: String
    private lateinit var mFileNameClientConfig: String
    // File name only; connectClient joins it to mBoincWorkingDir to locate the GUI authentication
    // file.
    lateinit var mFileNameGuiAuthentication: String
    private lateinit var mFileNameAllProjectsList: String
    lateinit var mFileNameNoMedia: String
    private lateinit var mAssetArm: String
    // Passed to mRpcClient.open on every connectClient call.
    lateinit var mClientSocketAddress: String

    //  helper request string builder
    private val REQUEST_BUILDER_INIT_SIZE = 80
    // One buffer is reused by all three request builders, which clear it with setLength(0). They
    // are @Synchronized on this instance, so one call cannot clear or append while another is
    // building or sending.
    private val mRequest = StringBuilder(REQUEST_BUILDER_INIT_SIZE)

    // The first SUPPORTED_ABIS entry is used from Lollipop on, and CPU_ABI before that. The value
    // only appears in the product name reported to the client.
    private val abi: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Build.CPU_ABI
        } else {
            Build.SUPPORTED_ABIS[0]
        }

    // Maps true to 1 and both false and null to 0, so nullable device-status flags are sent as
    // numbers.
    fun Boolean?.toInt(): Int
    {
        return if (this == true) 1 else 0
    }

    // maps os.arch to the BOINC platform name resource
    val boincPlatform: Int
        get() {
            // If os.arch is not set, the arm platform is assumed.
            val archName =
                System.getProperty("os.arch") ?: return R.string.boinc_platform_name_arm
            val upCaseCpuName = archName.uppercase(Locale.US)
            // The order matters: "ARM64" also contains "ARM", and "X86_64" also contains "86", so
            // the more specific checks come first. For example "aarch64" becomes "AARCH64" and
            // maps to arm64, "i686" becomes "I686" and maps to x86, and anything unmatched falls
            // back to arm.
            return if (upCaseCpuName.containsAny("ARM64", "AARCH64")) {
                R.string.boinc_platform_name_arm64
            } else if (upCaseCpuName.contains("X86_64")) {
                R.string.boinc_platform_name_x86_64
            } else if (upCaseCpuName.contains("ARM")) {
                R.string.boinc_platform_name_arm
            } else if (upCaseCpuName.contains("86")) {
                R.string.boinc_platform_name_x86
            } else {
                R.string.boinc_platform_name_arm
            }
        }

    // Must run before clientSetup, since every lateinit name and path used later is set here from
    // string resources.
    fun setup(
        context: Context
    )
    {
        mContext = context
        mBoincWorkingDir = context.getDir("", Context.MODE_PRIVATE).toString() + "/"
        mBoincWorkingDir = mContext.getString(R.string.client_path)
        mFileNameClient = mContext.getString(R.string.client_name)
        mFileNameCABundle = mContext.getString(R.string.client_cabundle)
        mFileNameClientConfig = mContext.getString(R.string.client_config)
        mFileNameGuiAuthentication =
            mContext.getString(R.string.auth_file_name)
        mFileNameAllProjectsList = mContext.getString(R.string.all_projects_list)
        mFileNameNoMedia =
            mContext.getString(R.string.nomedia) // to not expose BOINC data to media scanner
        mClientSocketAddress = mContext.getString(R.string.client_socket_address)
        mAssetArm = "arm64-v8a/"
    }

    // Returns true only once an authorized RPC connection to a running client exists. Host-info
    // reporting after that does not affect the result.
    fun clientSetup(): Boolean
    {
        // rpc client
        mRpcClient = RpcClient()
        // check existing client
        val fullPathClient = mBoincWorkingDir + mFileNameClient

        // compare existing with internal one
        val md5HashAsset = computeMd5(mFileNameClient, true)
        val md5HashInternal = computeMd5(fullPathClient, false)
        var clientPid = getPidForProcessName(
            mFileNameClient
        )
        // is client responding?
        val responding = connectClient()
        if (responding) {
            // try normal quit to prevent data loss and/or tasks lost
            mRpcClient.quit()
        }
        // Polls ps once a second for up to 5 seconds, but only when a client was both listed and
        // answered the RPC.
        if (clientPid != 0 && responding) {
            // wait a reasonable amount for app to disappear
            val timeoutSeconds = 5
            for (i in 0 until timeoutSeconds) {
                sleep(1000)
                clientPid = getPidForProcessName(
                    mFileNameClient
                )
                if (clientPid == 0) {
                    break
                }
            }
        }
        // last resort if quit didnt work, use SIGQUIT
        clientPid = getPidForProcessName(
            mFileNameClient
        )
        if (clientPid != 0) {
            quitProcessOsLevel(
                mFileNameClient
            )
        }
        // Files are overwritten only after any running copy has been stopped.
        if (md5HashInternal != md5HashAsset) {
            if (!installClient()) {
                xLog.v("Boinc:clientSetup:BOINC client installation failed!")
                return false
            }
        }
        // check running client state
        clientPid = getPidForProcessName(
            mFileNameClient
        )
        // If a client is still listed here, for example because the kill failed, no new one is
        // started and the existing one is used.
        if (clientPid == 0) {
            xLog.v("Boinc:clientSetup: Starting the BOINC client")
            if (!runClient()) {
                xLog.v("Boinc:clientSetup: BOINC client failed to start")
                return false
            }
        }
        // give the client some seconds to accept the connection
        var connectSuccess = false
        val connectTimeoutSeconds = 5
        var retry = 0
        // Up to 5 attempts, each preceded by a 1 second sleep, so even an immediate success waits
        // one second.
        while (!connectSuccess && retry < connectTimeoutSeconds) {
            sleep(1000)
            connectSuccess =  connectClient()
            retry++
        }
        if (connectSuccess) {
            // Failures here are logged only. connectSuccess stays true.
            try {
                val productName = Build.MANUFACTURER + " " + Build.MODEL + " - SDK: "+Build.VERSION.SDK_INT+" ABI: " + abi
                val osVersion = Build.VERSION.RELEASE
                xLog.v("reporting hostinfo model name: $productName, os name: Android, os version: $osVersion")
                setDomainNameRpc(Build.HARDWARE)
                setHostInfo(productName, osVersion)
            } catch (e: Exception) {
                xLog.e("Boinc-quitProcessOsLevel: init failed: $e")
            }
        }
        return connectSuccess
    }

    // Reads the whole file into memory with readByteString and returns its MD5 as a hex string. An
    // asset path is prefixed with the architecture-specific asset directory, while a plain file
    // path is used as given. Any IOException returns "".
    private fun computeMd5(
        fileName: String,
        asset: Boolean
    ): String
    {
        return try {
            val fileSource: Source
            if (asset) {
                val inputStream = mContext.assets.open(assetsDirForCpuArchitecture + fileName)
                fileSource = inputStream.source()
            } else {
                fileSource = File(fileName).source()
            }
            val bufferedSource = fileSource.buffer()
            // use closes the buffered source, which also closes the underlying asset stream or
            // file.
            bufferedSource.use { it.readByteString().md5().hex() }
        } catch (ioe: IOException) {
            xLog.e("Boinc:computeMd5:$ioe")
            ""
        }
    }

    // Asks the client to quit over RPC, waits a fixed 2 seconds, and escalates to signals only if
    // ps still lists the client.
    fun closeDown()
    {
        mRpcClient.quit()
        // wait a reasonable amount for app to disappear
        sleep(2000)
        // check if there still is a client
        val pid = getPidForProcessName(
            mFileNameClient
        )
        if (pid != 0) {
            quitProcessOsLevel(
                mFileNameClient
            )
        }
    }

    // Runs ps and returns the value in the PID column of the first row that has procName as a
    // whole whitespace-separated token. For example, with the header "USER PID PPID ... NAME" the
    // PID index is 1, and the row "u0_a12 4321 ... boinc" gives 4321 when procName is "boinc".
    // Every failure returns 0, which callers read as "not running".
    private fun getPidForProcessName(
        procName: String
    ): Int
    {
        val lines: List<String>
        try {
            // get plain ps output
            val process = Runtime.getRuntime().exec("ps")
            process.waitFor()
            val reader = InputStreamReader(process.inputStream)
            lines = reader.readLines()
            reader.close()
        } catch (e: Exception) {
            xLog.e("Boinc:getPidForProcessName:$e")
            return 0
        }
        // parse extract pid with match to token
        // search <pid> index
        if (lines.size < 2) {
            xLog.v("Boinc:getPidForProcessName: ps output has less than 2 lines, failure!")
            return 0
        }
        // The column position comes from the header, so it adapts to ps variants that place PID in
        // a different column.
        val tokenIndex = lines[0].trim().split(Regex("[\\s]+")).indexOf("PID")
        if (tokenIndex == -1) {
            return 0
        }
        // run till we find our guy
        for (x in 1 until lines.size) {
            val processLineTokens = lines[x].trim().split(Regex("[\\s]+"))
            if (processLineTokens.indexOf(procName) != -1) {
                return try {
                    // A non-numeric value in that column logs and returns 0 instead of trying
                    // later rows.
                    processLineTokens[tokenIndex].toInt()
                } catch (e: NumberFormatException) {
                    xLog.e("Boinc:getPidForProcessName:$e")
                    0
                }
            }
        }
        return 0
    }

    // Escalates in three steps: SIGQUIT, then up to 5 one-second polls, then Process.killProcess
    // (SIGKILL) on the pid that ps still lists. A process that survives all of this is only
    // logged.
    private fun quitProcessOsLevel(
        procName: String
    )
    {
        val firstPid = getPidForProcessName(
            procName
        )
        if (firstPid == 0) {
            xLog.v("Boinc:quitProcessOsLevel: quitProcessOsLevel could not find PID, already ended or not yet started?")
            return
        }
        // SIGQUIT
        Process.sendSignal(firstPid, Process.SIGNAL_QUIT)
        // pid still active
        // lets check again, should be 0
        val timeoutSeconds = 5
        for (i in 0 until timeoutSeconds) {
            sleep(1000)
            val pid = getPidForProcessName(
                procName
            )
            if (pid == 0) {
                break
            }
        }
        // still? goodbye then, sry
        val stillThereIfNot0 = getPidForProcessName(
            procName
        )
        if (stillThereIfNot0 != 0) {
            xLog.v("Boinc-quitProcessOsLevel: SIGQUIT failed. SIGKILL pid: $stillThereIfNot0")
            // kill -9
            Process.killProcess(stillThereIfNot0)
        }
        // kill failed?
        val stillLivingPid = getPidForProcessName(
            procName
        )
        if (stillLivingPid != 0) {
            xLog.v("Boinc:quitProcessOsLevel: SIGKILL failed. still living pid: $stillLivingPid")
        }
    }

    // Installs five assets in a fixed order and stops at the first failure, leaving already copied
    // files in place. Only the client binary gets the executable bit, and with it the
    // architecture-specific source directory.
    private fun installClient(): Boolean
    {
        if (!
            installFile(
                mFileNameClient,
                executeBit = true,
                fileAlias = ""
            )
        ) {
            xLog.e("Boinc:installClient: installFile failed: $mFileNameClient")
            return false
        }
        if (!
            installFile(
                mFileNameCABundle,
                executeBit = false,
                fileAlias = ""
            )
        ) {
            xLog.e("Boinc:installClient: installFile failed: $mFileNameCABundle")
            return false
        }
        if (!
            installFile(
                mFileNameClientConfig,
                executeBit = false,
                fileAlias = ""
            )
        ) {
            xLog.e("Boinc:installClient: installFile failed: $mFileNameClientConfig")
            return false
        }
        if (!
            installFile(
                mFileNameAllProjectsList,
                executeBit = false,
                fileAlias = ""
            )
        ) {
            xLog.e("Boinc:installClient: installFile failed: $mFileNameAllProjectsList")
            return false
        }
        // creates hidden .nomedia file in boinc working directory, to not have data scanned.
        if (!
            installFile(
                mFileNameNoMedia,
                executeBit = false,
                fileAlias = ".$mFileNameNoMedia"
            )
        ) {
            xLog.e("Boinc:installClient: installFile failed: $mFileNameNoMedia")
            return false
        }
        return true
    }

    // boincPlatform only returns these four ids, so one branch always matches.
    private val assetsDirForCpuArchitecture: String
        get() {
            var r = ""
            when (boincPlatform) {
                R.string.boinc_platform_name_arm -> r = mContext.getString(R.string.assets_dir_arm)
                R.string.boinc_platform_name_arm64 -> r =
                    mContext.getString(R.string.assets_dir_arm64)
                R.string.boinc_platform_name_x86 -> r = mContext.getString(R.string.assets_dir_x86)
                R.string.boinc_platform_name_x86_64 -> r =
                    mContext.getString(R.string.assets_dir_x86_64)
            }
            return r
        }

    // executeBit controls two things: the asset is read from the architecture directory, and the
    // copied file is marked executable. A non-empty fileAlias changes only the destination name;
    // the source is still fileName.
    private fun installFile(
        fileName: String,
        executeBit: Boolean,
        fileAlias: String
    ): Boolean
    {
        val context = mContext.applicationContext
        var installSuccess = true
        val fileSource =
            if (executeBit) assetsDirForCpuArchitecture + fileName else fileName
        // full path
        // The alias lets an asset be stored under a different name, as with the dot-prefixed
        // .nomedia file.
        val file = if (fileAlias.isNotEmpty()) {
            File(mBoincWorkingDir + fileAlias)
        } else {
            File(mBoincWorkingDir + fileName)
        }
        try {
            // create if required
            val dir = File(mBoincWorkingDir)
            // mkdir creates only the last path level, so the parent of mBoincWorkingDir must
            // already exist.
            if (!dir.exists()) {
                dir.mkdir()
            }
            val inputStream = context.assets.open(fileSource)
            inputStream.copyToFile(file)
            if (executeBit) {
                // A failed chmod also counts as a failed install, because the binary could not be
                // run.
                installSuccess = file.setExecutable(true)
            }
        } catch (ioe: IOException) {
            xLog.e("Boinc:installFile:$ioe:Install of $fileSource failed")
            installSuccess = false
        }
        return installSuccess
    }

    // Launches the client from the working directory with --daemon and --gui_rpc_unix_domain, then
    // waits for the launched command to exit. Success depends only on that exit status being 0.
    // The pid lookup, with one 2 second retry, only feeds the log line for a nonzero exit while a
    // client is listed.
    private fun runClient(): Boolean {
        var clientStarted = false
        try {
            val params = arrayOf(mBoincWorkingDir + mFileNameClient,"--daemon", "--gui_rpc_unix_domain")
            val rt = Runtime.getRuntime()
            val proc = rt.exec(params, null, File(mBoincWorkingDir))
            val procRetValue = proc.waitFor()
            var clientPid = getPidForProcessName(
                mFileNameClient
            )
            if (clientPid == 0) {
                sleep(2000)
                clientPid = getPidForProcessName(
                    mFileNameClient
                )
            }
            if (procRetValue == 0) {
                clientStarted = true
            }
            if (!clientStarted && clientPid != 0) {
                xLog.v("Boinc:runClient: started but crashed")
            }
        } catch (ioe: IOException) {
            xLog.e("Boinc:runClient:${ioe}")
        }
        return clientStarted
    }

    // Opens the socket and then authorizes with the file in the working directory. A null
    // authorization result makes !! throw, and that, like any other exception, is caught and
    // returns false.
    fun connectClient(): Boolean
    {
        return try {
            var connect = false
            if (mRpcClient.open(mClientSocketAddress)) {
                connect = mRpcClient.authorizeGuiFromFile(mBoincWorkingDir + mFileNameGuiAuthentication)!!
            }
            connect
        }   catch (e: Exception) {
            xLog.e("Boinc:connectClient" + e.toString())
            return false
        }
    }

    fun getResults(debugState: Boolean): String
    {
        return mRpcClient.getResults(debugState)
    }

    // product and os name
    @Synchronized
    fun setHostInfo(hostInfo: String, version: String): Boolean
    {
        mRequest.setLength(0)
        mRequest.append("<set_host_info>\n")
        mRequest.append("  <host_info>\n")
        mRequest.append("    <product_name>")
        mRequest.append(hostInfo)
        mRequest.append("    </product_name>\n")
        mRequest.append("    <os_name>Android</os_name>")
        mRequest.append("    <os_version>")
        mRequest.append(version)
        mRequest.append("    </os_version>\n")
        mRequest.append("  </host_info>\n")
        mRequest.append("</set_host_info>\n")
        try {
            val request = mRequest.toString()
            mRpcClient.sendRequest(request)
            val response = mRpcClient.receiveReply()
            return response.contains("<success")
        } catch (e: Exception) {
            xLog.e("Boinc:setHostInfo:$e")
        }
        return false
    }

    @Synchronized
    fun setDomainNameRpc(deviceName: String): Boolean
    {
        mRequest.setLength(0)
        mRequest.append("<set_host_info>\n")
        mRequest.append("  <host_info>\n")
        mRequest.append("    <domain_name>")
        mRequest.append(deviceName)
        mRequest.append("    </domain_name>\n")
        mRequest.append("  </host_info>\n")
        mRequest.append("</set_host_info>\n")
        try {
            val request = mRequest.toString()
            mRpcClient.sendRequest(request)
            val response = mRpcClient.receiveReply()
            return response.contains("<success")
        } catch (e: Exception) {
            xLog.e("Boinc:setDomainNameRpc:$e")
        }
        return false
    }

    @Synchronized
    fun reportDeviceStatus(deviceStatus: DeviceStatus): Boolean
    {
        mRequest.setLength(0)
        mRequest.append("<report_device_status>\n")
        mRequest.append(" <device_status>\n")
        mRequest.append("  <on_ac_power>")
        mRequest.append(deviceStatus.isOnACPower.toInt())
        mRequest.append("</on_ac_power>\n")
        mRequest.append("  <on_usb_power>")
        mRequest.append(deviceStatus.isOnUSBPower)
        mRequest.append("</on_usb_power>\n")
        mRequest.append("  <battery_charge_pct>")
        mRequest.append(deviceStatus.batteryChargePct)
        mRequest.append("</battery_charge_pct>\n")
        mRequest.append("  <battery_state>")
        mRequest.append(deviceStatus.batteryState)
        mRequest.append("</battery_state>\n")
        mRequest.append("  <battery_temperature_celsius>")
        mRequest.append(deviceStatus.batteryTemperatureCelsius)
        mRequest.append("</battery_temperature_celsius>\n")
        mRequest.append("  <wifi_online>")
        mRequest.append(deviceStatus.isWiFiOnline.toInt())
        mRequest.append("</wifi_online>\n")
        mRequest.append("  <user_active>")
        mRequest.append(deviceStatus.isUserActive.toInt())
        mRequest.append("</user_active>\n")
        mRequest.append(" </device_status>\n")
        mRequest.append("</report_device_status>\n")
        try
        {
            val request = mRequest.toString()
            mRpcClient.sendRequest(request)
            val response = mRpcClient.receiveReply()
            return response.contains("<success")
        } catch (e: Exception) {
            xLog.e("Boinc:reportDeviceStatus:$e")
        }
        return false
    }
}
