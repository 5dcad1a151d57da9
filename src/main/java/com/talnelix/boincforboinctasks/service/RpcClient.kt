/*
 * Speaks BOINC's GUI RPC over a filesystem-namespace local socket. open connects and keeps the
 * socket's streams, sendRequest wraps a request in the request envelope and ends it with
 * BOINC_EOL, and receiveReply reads until that byte. authorizeGuiFromFile runs the two-step nonce
 * handshake with a password read from a file, and quit and getResults send their requests and pick
 * values out of the reply by plain string search. Connection and authorization state live in the
 * fields and are reset by close, which open calls first, so one instance holds one connection at a
 * time.
 */
package com.talnelix.boincforboinctasks.service

import android.net.LocalSocket
import android.net.LocalSocketAddress
import com.talnelix.boincforboinctasks.BOINC_EOL
import com.talnelix.boincforboinctasks.helper.xLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import okio.ByteString.Companion.encodeUtf8

/**
 * GUI RPC connection to the BOINC client over the local socket it makes in its working dir.
 * Each request is answered by one reply ended by BOINC_EOL.
 */
class RpcClient {
    /**
     * Set by authorizeGuiFromFile to the hex md5 of nonce plus password; left as it was when the
     * handshake fails before that step.
     */
    var mMd5AuthToken = ""
    private var mSocket: LocalSocket? = null
    private var mInput: InputStream? = null
    private var mOutput: OutputStream? = null
    private var mAuthorized = false
    private var mOtherClient = false

    fun open(address: String): Boolean {
        // Any earlier connection is dropped first, which also clears the authorized flag.
        close()
        return try {
            val socket = LocalSocket()
            // The address is a path in the filesystem namespace, not an abstract socket name.
            socket.connect(LocalSocketAddress(address, LocalSocketAddress.Namespace.FILESYSTEM))
            mSocket = socket
            mInput = socket.inputStream
            mOutput = socket.outputStream
            true
        } catch (e: IOException) {
            xLog.e("RpcClient:open:$e")
            false
        }
    }

    fun close() {
        try {
            mSocket?.close()
        } catch (e: IOException) {
            xLog.e("RpcClient:close:$e")
        }
        mSocket = null
        mInput = null
        mOutput = null
        mAuthorized = false
    }

    fun sendRequest(request: String) {
        // Without open, or after close, the streams are null, and this throws the same IOException
        // type that callers already catch for write errors.
        val output = mOutput ?: throw IOException("not connected")
        output.write(("<boinc_gui_rpc_request>\n$request</boinc_gui_rpc_request>\n$BOINC_EOL").toByteArray())
        output.flush()
    }

    fun receiveReply(): String {
        val input = mInput ?: throw IOException("not connected")
        val reply = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            // End of stream before BOINC_EOL means the client closed the connection during the
            // reply.
            if (read < 0) throw IOException("connection closed")
            // The reply is complete when a read ends with the BOINC_EOL byte; that byte is left
            // out of the returned text.
            if (read > 0 && buffer[read - 1] == BOINC_EOL.code.toByte()) {
                reply.write(buffer, 0, read - 1)
                return reply.toString("UTF-8")
            }
            reply.write(buffer, 0, read)
        }
    }

    /**
     * Authorizes with the password the client wrote into its file: md5(nonce + password), as kept
     * in mMd5AuthToken.
     */
    fun authorizeGuiFromFile(passwordFile: String): Boolean {
        mAuthorized = false
        mOtherClient = false
        try {
            // Whitespace and the file's trailing newline are cut, so only the password itself is
            // hashed.
            val password = File(passwordFile).readText().trim()
            sendRequest("<auth1/>\n")
            val nonce = tagValue(receiveReply(), "nonce")
            // Example: nonce 12345 and password abc give the md5 of the UTF-8 text 12345abc,
            // written as 32 lowercase hex digits.
            mMd5AuthToken = (nonce + password).encodeUtf8().md5().hex()
            sendRequest("<auth2>\n<nonce_hash>$mMd5AuthToken</nonce_hash>\n</auth2>\n")
            mAuthorized = receiveReply().contains("<authorized/>")
            // A client answered, but not to our password: another client owns the socket.
            mOtherClient = !mAuthorized
        } catch (e: IOException) {
            xLog.e("RpcClient:authorizeGuiFromFile:$e")
        }
        // After an IOException both flags stay false, so an unreachable client is not reported as
        // another client.
        return mAuthorized
    }

    fun isAuthorized(): Boolean {
        return mAuthorized
    }

    fun isOtherClientRunning(): Boolean {
        return mOtherClient
    }

    fun quit(): Boolean {
        return try {
            sendRequest("<quit/>\n")
            // Any reply holding a success tag counts as done; every other reply gives false.
            receiveReply().contains("<success")
        } catch (e: IOException) {
            xLog.e("RpcClient:quit:$e")
            false
        }
    }

    /**
     * One line per task: its name and how much is done; with debugState also its states.
     */
    fun getResults(debugState: Boolean): String {
        return try {
            sendRequest("<get_results/>\n")
            // Splitting on the opening result tag and dropping the first piece leaves one piece
            // per task, each holding that task's tags.
            val results = receiveReply().split("<result>").drop(1)
            if (results.isEmpty()) {
                return "No tasks"
            }
            val lines = StringBuilder()
            for (result in results) {
                // A missing or unparseable fraction counts as 0; for example 0.4567 becomes
                // 45.670% after the format below.
                val done = (tagValue(result, "fraction_done").toDoubleOrNull() ?: 0.0) * 100
                lines.append(tagValue(result, "name"))
                // Locale.US keeps a dot as the decimal mark whatever the device language.
                lines.append(String.format(Locale.US, " %.3f%%", done))
                if (debugState) {
                    lines.append(", state: " + tagValue(result, "state"))
                    lines.append(", task: " + tagValue(result, "active_task_state"))
                    lines.append(", scheduler: " + tagValue(result, "scheduler_state"))
                }
                lines.append("\n")
            }
            lines.toString()
        } catch (e: IOException) {
            xLog.e("RpcClient:getResults:$e")
            "No results: $e"
        }
    }

    private fun tagValue(xml: String, tag: String): String {
        // Returns the text between the first opening tag and the next closing tag, or an empty
        // string when the opening tag is missing.
        return xml.substringAfter("<$tag>", "").substringBefore("</$tag>").trim()
    }
}
