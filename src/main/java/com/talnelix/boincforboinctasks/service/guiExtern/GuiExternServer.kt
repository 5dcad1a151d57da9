/*
 * Runs a TCP server for one remote GUI. start checks the settings and the Wi-Fi address, binds,
 * and starts an accept thread; each accepted GUI that passes the checks gets its own thread, which
 * opens a fresh RpcClient to the local client and loops in relay. The accept thread, the GUI
 * threads and the caller share mServer, mGui and the status fields; shutDown closes the server
 * socket before joining the accept thread. Each status change is remembered so that START_UPDATE
 * can replay the last one.
 */
package com.talnelix.boincforboinctasks.service.guiExtern

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talnelix.boincforboinctasks.BOINC_EOL
import com.talnelix.boincforboinctasks.authenticate.Hex
import com.talnelix.boincforboinctasks.helper.getTime
import com.talnelix.boincforboinctasks.helper.xLog
import com.talnelix.boincforboinctasks.mBcId
import com.talnelix.boincforboinctasks.service.BoincClient
import com.talnelix.boincforboinctasks.service.RpcClient
import com.talnelix.boincforboinctasks.service.WIFI_NOT_CONNECTED
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import okio.ByteString.Companion.encodeUtf8

/**
 * Milliseconds a connected GUI may send nothing before it is dropped (TIMEOUT).
 */
var TIMER_GUI_TIMEOUT = 60000

/**
 * Lets a BOINC manager on another computer reach the local BOINC client: listens on the Wi-Fi
 * address, checks and authorizes one GUI at a time and relays its requests unchanged to the
 * client through its own RpcClient. With encryption every message each way is the hex of a
 * random IV and the AES/CBC text, keyed with md5(password). Its state goes to the screen as the
 * idFromExternConnectionM broadcast while updates are on.
 */
class GuiExternServer {
    private lateinit var mContext: Context
    private lateinit var mBoinc: BoincClient
    private var mData = RpcSettingsData()
    private var mIp = ""
    /**
     * Null while not listening; a GUI thread checks it to tell a shutdown from a normal end.
     */
    @Volatile private var mServer: ServerSocket? = null
    private var mAcceptThread: Thread? = null
    /**
     * The one GUI socket being served; a newer connection from the same address replaces it.
     */
    @Volatile private var mGui: Socket? = null
    private var mGuiIp = ""
    private var mReceiverRegistered = false
    @Volatile private var mUpdate = false
    /**
     * Last status and its address, kept even while updates are off so that START_UPDATE can resend
     * them.
     */
    private var mStatus = ""
    private var mStatusIp = ""

    /**
     * Handles RPC_EXTERN broadcasts whose STRING extra turns status updates on or off; registered
     * once by start and removed by shutDown.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            command(intent?.getStringExtra("STRING") ?: "")
        }
    }

    fun start(ip: String, boinc: BoincClient, data: RpcSettingsData) {
        // Any running server is torn down first, so calling start again applies new settings.
        shutDown()
        mIp = ip
        mBoinc = boinc
        mData = data
        mContext = boinc.mContext
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mReceiver, IntentFilter("RPC_EXTERN"))
            mReceiverRegistered = true
        }
        // When disabled, the receiver stays registered, but nothing listens and no status is sent.
        if (!data.externEnabled) {
            return
        }
        sendStatus("START", ip)
        if (ip == WIFI_NOT_CONNECTED) {
            sendStatus("NOWIFI", ip)
            return
        }
        // Empty Wi-Fi entries are ignored; with all four empty every address passes, otherwise the
        // device's own address must start with one of them.
        if (!isAllowed(ip, data.ipAllowedWiFi1, data.ipAllowedWiFi2, data.ipAllowedWiFi3, data.ipAllowedWiFi4)) {
            sendStatus("WIFI_NOT_ALLOWED", ip)
            return
        }
        try {
            val server = ServerSocket()
            // Lets the port be bound again right after a previous server on it was closed.
            server.reuseAddress = true
            // A port that does not parse as a number throws here and is only logged, which leaves
            // no server and the last status at START.
            server.bind(InetSocketAddress(ip, data.port.trim().toInt()))
            mServer = server
            mAcceptThread = thread(name = "GuiExternServer") { acceptGuis(server) }
            sendStatus("IDLE", ip)
        } catch (e: Exception) {
            xLog.e("GuiExternServer:start:$e")
        }
    }

    /**
     * Starts the server again when forced (new settings) or when the Wi-Fi address changed.
     */
    fun restart(ip: String, boinc: BoincClient, data: RpcSettingsData, force: Boolean = false) {
        if (force || ip != mIp) {
            start(ip, boinc, data)
        }
    }

    fun command(command: String) {
        when (command) {
            "START_UPDATE" -> {
                mUpdate = true
                // Replays the last status, so a screen that just began listening sees the current
                // state.
                if (mStatus.isNotEmpty()) sendStatus(mStatus, mStatusIp)
            }
            "STOP_UPDATE" -> mUpdate = false
        }
    }

    fun shutDown() {
        val server = mServer
        if (server != null) {
            // Nulling mServer before closing it tells a GUI thread that ends afterwards not to
            // send its status, and closing makes accept throw so the accept thread ends.
            mServer = null
            close(server)
            // the port is free only once the accept thread has left accept()
            mAcceptThread?.join()
            // The GUI's thread then fails on its next read or write, and its finally block closes
            // its own RpcClient.
            mGui?.let { close(it) }
            sendStatus("CLOSING", mIp)
        }
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver)
            mReceiverRegistered = false
        }
    }

    private fun acceptGuis(server: ServerSocket) {
        // Ends when shutDown closes the socket: accept then throws and the loop breaks.
        while (!server.isClosed) {
            val gui = try {
                server.accept()
            } catch (e: IOException) {
                break
            }
            val guiIp = gui.inetAddress.hostAddress ?: ""
            val connected = mGui
            if (connected != null && !connected.isClosed && guiIp != mGuiIp) {
                sendStatus("CONIPMATCH", guiIp)
                close(gui)
            } else if (!isAllowed(guiIp, mData.ipAllowed1, mData.ipAllowed2, mData.ipAllowed3, mData.ipAllowed4)) {
                sendStatus("IPNOT", guiIp)
                close(gui)
            } else {
                // The GUI that is connected already may come again: the new connection replaces it.
                connected?.let { close(it) }
                mGui = gui
                mGuiIp = guiIp
                // Each GUI runs on its own thread, so the accept loop can refuse or replace
                // connections in the meantime.
                thread(name = "GuiExternServer GUI") { serveGui(gui, guiIp) }
            }
        }
    }

    private fun serveGui(gui: Socket, guiIp: String) {
        val client = RpcClient()
        // Stays CON_NOT when the local client cannot be opened or does not authorize; that status
        // also triggers the restart broadcast below.
        var status = "CON_NOT"
        try {
            // Each blocking read on the GUI socket waits at most TIMER_GUI_TIMEOUT ms before the
            // SocketTimeoutException below.
            gui.soTimeout = TIMER_GUI_TIMEOUT
            if (client.open(mBoinc.mClientSocketAddress) &&
                client.authorizeGuiFromFile(mBoinc.mBoincWorkingDir + mBoinc.mFileNameGuiAuthentication)) {
                status = relay(gui, client, guiIp)
            }
        } catch (e: SocketTimeoutException) {
            status = "TIMEOUT"
        } catch (e: IOException) {
            xLog.e("GuiExternServer:serveGui:$e")
            // An empty status means nothing is sent to the screen.
            status = ""
        } finally {
            client.close()
            close(gui)
        }
        // A GUI that left keeps its last status; one that was replaced or shut down leaves the
        // status to what replaced it.
        if (status.isNotEmpty() && mGui === gui && mServer != null) {
            sendStatus(status, guiIp)
            if (status == "CON_NOT") {
                // Sent only for CON_NOT, that is, when the local client could not be opened,
                // authorized or answered.
                mContext.sendBroadcast(Intent(mBcId.idFromExternToServiceRestart))
            }
        }
    }

    /**
     * Answers the GUI's requests until it leaves or is refused; returns the status to show then,
     * none when it left.
     */
    private fun relay(gui: Socket, client: RpcClient, guiIp: String): String {
        val input = BufferedInputStream(gui.getInputStream())
        val output = gui.getOutputStream()
        var authorized = false
        var nonce = ""
        while (true) {
            val message = readMessage(input) ?: return ""
            // A message is plain when it starts with '<'; otherwise it is taken to be hex.
            val plain = message.trimStart().startsWith("<")
            // A plain message with encryption on, or a hex one with encryption off, ends the
            // connection with a status that names the mismatch.
            if (plain == mData.externEncryption) {
                return if (plain) "CON_ASK_AES_GET_MD5" else "CON_ASK_MD5_GET_AES"
            }
            val request = if (plain) message else decrypt(message)
            if (request == null || !request.contains("<boinc_gui_rpc_request>")) {
                return "CON_NOT_AUTH"
            }
            // Only the configured password's key decrypts a message into a request, so the first
            // encrypted request authorizes the GUI without the nonce handshake.
            if (!plain && !authorized) {
                authorized = true
                sendStatus("CON_OK", guiIp)
            }
            val reply: String
            if (request.contains("<auth1")) {
                // The nonce is the time in milliseconds followed by a random number below 1000000;
                // for example 5000 and 42 give 500042.
                nonce = System.currentTimeMillis().toString() + SecureRandom().nextInt(1000000)
                reply = rpcReply("<nonce>$nonce</nonce>")
            } else if (request.contains("<auth2")) {
                val hash = request.substringAfter("<nonce_hash>").substringBefore("</nonce_hash>").trim()
                // The GUI must send md5 of nonce plus the configured password in lowercase hex; an
                // auth2 with no auth1 before it fails because the nonce is empty.
                authorized = nonce.isNotEmpty() && hash == (nonce + mData.externPasswrd).encodeUtf8().md5().hex()
                reply = rpcReply(if (authorized) "<authorized/>" else "<unauthorized/>")
                if (authorized) sendStatus("CON_OK", guiIp)
            } else if (!authorized) {
                reply = rpcReply("<unauthorized/>")
            } else {
                try {
                    // Only the text inside the envelope is forwarded, because sendRequest adds the
                    // envelope again.
                    client.sendRequest(request.substringAfter("<boinc_gui_rpc_request>")
                        .removePrefix("\n").substringBefore("</boinc_gui_rpc_request>"))
                    reply = client.receiveReply()
                } catch (e: IOException) {
                    // A failure of the local client ends the GUI's connection as well, with
                    // CON_NOT, which serveGui turns into the restart broadcast.
                    return "CON_NOT"
                }
            }
            writeMessage(output, if (plain) reply else encrypt(reply))
            // The unauthorized reply is written first, and only then does the connection end.
            if (!authorized && request.contains("<auth2")) {
                return "CON_NOT_AUTH"
            }
        }
    }

    private fun rpcReply(content: String): String {
        return "<boinc_gui_rpc_reply>\n$content\n</boinc_gui_rpc_reply>\n"
    }

    /**
     * Reads up to BOINC_EOL; null when the GUI closed the connection.
     */
    private fun readMessage(input: InputStream): String? {
        val message = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            // The BOINC_EOL byte ends the message and is not part of it.
            if (b == BOINC_EOL.code) return message.toString("UTF-8")
            message.write(b)
        }
    }

    private fun writeMessage(output: OutputStream, message: String) {
        output.write((message + BOINC_EOL).toByteArray())
        output.flush()
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key is the 16-byte md5 of the password, so GUI and server must hold the same
        // password.
        val key = SecretKeySpec(mData.externPasswrd.encodeUtf8().md5().toByteArray(), "AES")
        cipher.init(mode, key, IvParameterSpec(iv))
        return cipher
    }

    private fun encrypt(text: String): String {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        // The output is the hex of 16 IV bytes followed by the ciphertext; a new IV for each
        // message makes equal replies encrypt differently.
        return Hex().byteToHex(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.toByteArray()))
    }

    /**
     * Null when the message is not of this password's key.
     */
    private fun decrypt(message: String): String? {
        return try {
            val bytes = Hex().HexToByte(message.trim())
            // The first 16 bytes are the IV and the rest is decrypted. Bad hex, fewer than 16
            // bytes or a failed decryption all end in the catch and give null.
            String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(16)).doFinal(bytes, 16, bytes.size - 16))
        } catch (e: Exception) {
            null
        }
    }

    private fun isAllowed(ip: String, vararg allowed: String): Boolean {
        val list = allowed.filter { it.isNotBlank() }
        // Matching is by text prefix; for example, the entry 192.168.1. allows 192.168.1.20.
        return list.isEmpty() || list.any { ip.startsWith(it.trim()) }
    }

    private fun close(closeable: java.io.Closeable) {
        try {
            closeable.close()
        } catch (e: IOException) {
            xLog.e("GuiExternServer:close:$e")
        }
    }

    private fun sendStatus(data: String, ip: String) {
        // Stored before the update check, so command can replay it later.
        mStatus = data
        mStatusIp = ip
        if (mUpdate) {
            val intent = Intent(mBcId.idFromExternConnectionM)
            intent.putExtra("data", data)
            intent.putExtra("ip", ip)
            intent.putExtra("time", getTime())
            mContext.sendBroadcast(intent)
        }
    }
}
