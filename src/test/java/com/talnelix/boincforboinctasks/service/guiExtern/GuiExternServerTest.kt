/*
 * Tests GuiExternServer, the TCP server that relays a BOINC manager on the PC to the local client.
 * The inner Gui plays that manager, either in hash mode with auth1/auth2 or with AES encryption.
 * Most tests drive the server directly: the RpcSettingsData and the BoincClient are set up before
 * each test, and the server is started with command("START_UPDATE") before start. The server
 * reports its states as broadcasts, which are collected in order into statuses and waited for with
 * awaitStatus. Two tests go through the whole app, where preferences configure the server on its
 * own port, 31416.
 */
package com.talnelix.boincforboinctasks.service.guiExtern

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.talnelix.boincforboinctasks.AppHost
import com.talnelix.boincforboinctasks.R
import com.talnelix.boincforboinctasks.authenticate.Hex
import com.talnelix.boincforboinctasks.fragment.SettingsFragmentRpcExtern
import com.talnelix.boincforboinctasks.mBcId
import com.talnelix.boincforboinctasks.service.BoincClient
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuiExternServerTest {
    private val host = AppHost()
    private val server = GuiExternServer()
    private val boinc = BoincClient()
    private val data = RpcSettingsData()
    /**
     * A port of its own, apart from the app server's 31416 and the 31417 that the settings test
     * moves to.
     */
    private val port = 31418

    /**
     * A BOINC manager on the PC, from the given loopback address; with a password, encrypted.
     */
    inner class Gui(port: Int = this.port, from: String = "127.0.0.1", private val key: String? = null) {
        private val socket = Socket()

        init {
            socket.bind(InetSocketAddress(from, 0))
            socket.connect(InetSocketAddress("127.0.0.1", port))
        }

        fun send(text: String) {
            // Every message ends with byte 3; with a key, the hex text of the encrypted message is
            // what gets terminated.
            socket.getOutputStream().write(((if (key == null) text else encrypt(text)) + "\u0003").toByteArray())
        }

        fun receive(): String? {
            val message = StringBuilder()
            while (true) {
                // A reset connection counts the same as end of stream, so null means the server
                // closed the connection.
                val b = try { socket.getInputStream().read() } catch (e: IOException) { -1 }
                if (b < 0) return null
                if (b == 3) return if (key == null) message.toString() else decrypt(message.toString())
                // Each byte becomes one char, which holds for the ASCII XML and hex text used
                // here.
                message.append(b.toChar())
            }
        }

        fun request(xml: String): String? {
            send("<boinc_gui_rpc_request>\n$xml</boinc_gui_rpc_request>\n")
            return receive()
        }

        fun authorize(password: String): String? {
            // Hash mode answers auth1 with a nonce. auth2 must then carry the MD5 hex digest of
            // the nonce followed by the password.
            val nonce = request("<auth1/>\n")!!.substringAfter("<nonce>").substringBefore("</nonce>")
            return request("<auth2>\n<nonce_hash>${(nonce + password).encodeUtf8().md5().hex()}</nonce_hash>\n</auth2>\n")
        }

        fun close() = socket.close()

        private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            // The AES key is the MD5 of the key text, which is 16 bytes and so gives AES-128.
            init(mode, SecretKeySpec(key!!.encodeUtf8().md5().toByteArray(), "AES"), IvParameterSpec(iv))
        }

        private fun encrypt(text: String): String {
            // A fresh random 16-byte IV goes in front of the ciphertext, and the whole is sent as
            // hex. For example, "x" pads to one 16-byte block, so 32 bytes become 64 hex
            // characters.
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            return Hex().byteToHex(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.toByteArray()))
        }

        private fun decrypt(text: String): String {
            val bytes = Hex().HexToByte(text)
            // The first 16 bytes are the IV, and the rest is the ciphertext.
            return String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(16)).doFinal(bytes, 16, bytes.size - 16))
        }
    }

    @Before
    fun settings() {
        // Defaults for the direct tests: hash mode with password "PW" on this test's port.
        data.externEnabled = true
        data.externEncryption = false
        data.externPasswrd = "PW"
        data.port = port.toString()
        boinc.setup(host.app)
        host.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                statuses.add(intent.getStringExtra("data")!!)
            }
        }, IntentFilter(mBcId.idFromExternConnectionM))
    }

    @After
    fun stop() {
        server.shutDown()
        // The timeout is shared across tests, and one test lowers it to 300 ms, so it is put back
        // to 60000 here.
        TIMER_GUI_TIMEOUT = 60000
        if (host.clientRunning()) boinc.closeDown()
    }

    private val statuses = ArrayList<String>()

    /**
     * Polls up to 50 times, 100 ms apart (about 5 s), idling the main looper each time so pending
     * broadcasts reach the receiver.
     */
    private fun awaitStatus(status: String) {
        for (i in 0 until 50) {
            host.idle()
            if (statuses.contains(status)) return
            Thread.sleep(100)
        }
        fail("no $status in ${statuses}")
    }

    private fun startServer(ip: String = "127.0.0.1") {
        server.command("START_UPDATE")
        server.start(ip, boinc, data)
    }

    @Test
    fun bonicManagerOnThePcGetsTheClientState() {
        host.setPreference("rpcExternEnable", true)
        host.setPreference("rpcExternEncryption", false)
        host.setPreference("rpcExternPasswrd", "PW")
        host.start()
        // Runs the boinccmd program from the PATH against the app's own server. It needs that
        // program installed where the tests run.
        val boinccmd = ProcessBuilder("boinccmd", "--host", "127.0.0.1:31416", "--passwd", "PW", "--get_state")
            .redirectErrorStream(true).start()
        val output = boinccmd.inputStream.bufferedReader().readText()
        assertTrue(output, output.contains("======== Projects ========"))
        host.idle()
        assertTrue(host.text(R.id.TextViewStatusGui).endsWith("External GUI: connected Ip: 127.0.0.1"))
        host.stop()
    }

    @Test
    fun guiSettingsScreenMovesTheServerToANewPort() {
        host.setPreference("rpcExternEnable", true)
        val main = host.start()
        shadowOf(main).clickMenuItem(R.id.gui_setup)
        host.idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.frame_container)
        assertTrue(fragment is SettingsFragmentRpcExtern)
        (fragment as PreferenceFragmentCompat).findPreference<EditTextPreference>("rpcExternPort")!!.text = "31417"
        host.idle()
        Gui(31417).close()
        // each change restarts the server on the same port, and it accepts a GUI again
        val encryption = fragment.findPreference<CheckBoxPreference>("rpcExternEncryption")!!
        for (i in 0 until 10) {
            encryption.isChecked = !encryption.isChecked
            host.idle()
            Gui(31417).close()
        }
        // Connecting to the old port must throw.
        try {
            Gui(31416)
            fail("the old port still listens")
        } catch (e: IOException) {
        }
        host.stop()
    }

    @Test
    fun hashModeRelaysForTheRightPasswordAndRefusesTheRest() {
        assertTrue(boinc.clientSetup())
        startServer()
        val gui = Gui()
        // Before auth2, requests get an unauthorized answer instead of being relayed.
        assertTrue(gui.request("<get_state/>\n")!!.contains("<unauthorized/>"))
        assertTrue(gui.authorize("PW")!!.contains("<authorized/>"))
        assertTrue(gui.request("<get_state/>\n")!!.contains("<client_state>"))
        awaitStatus("CON_OK")
        // While the first GUI is connected, a GUI from another address is closed without an
        // answer, and CONIPMATCH is reported.
        val other = Gui(from = "127.0.0.2")
        assertNull(other.receive())
        awaitStatus("CONIPMATCH")
        gui.close()
        val wrong = Gui()
        // The password check is case sensitive; after the refusal, the server closes the
        // connection.
        assertTrue(wrong.authorize("pw")!!.contains("<unauthorized/>"))
        assertNull(wrong.receive())
        awaitStatus("CON_NOT_AUTH")
        // An encrypted message to a server in hash mode is refused and closed.
        val encrypted = Gui(key = "PW")
        encrypted.send("<boinc_gui_rpc_request>\n<auth1/>\n</boinc_gui_rpc_request>\n")
        assertNull(encrypted.receive())
        awaitStatus("CON_ASK_MD5_GET_AES")
        // A GUI that sends nothing is closed once the lowered 300 ms timeout passes.
        TIMER_GUI_TIMEOUT = 300
        assertNull(Gui().receive())
        awaitStatus("TIMEOUT")
    }

    @Test
    fun encryptedModeRelaysForTheRightKeyAndRefusesTheRest() {
        assertTrue(boinc.clientSetup())
        data.externEncryption = true
        startServer()
        val gui = Gui(key = "PW")
        // In encrypted mode there is no auth1/auth2: a request under the right key is relayed
        // right away.
        assertTrue(gui.request("<get_state/>\n")!!.contains("<client_state>"))
        awaitStatus("CON_OK")
        gui.close()
        val wrong = Gui(key = "pw")
        wrong.send("<boinc_gui_rpc_request>\n<get_state/>\n</boinc_gui_rpc_request>\n")
        assertNull(wrong.receive())
        awaitStatus("CON_NOT_AUTH")
        val plain = Gui()
        plain.send("<boinc_gui_rpc_request>\n<auth1/>\n</boinc_gui_rpc_request>\n")
        assertNull(plain.receive())
        awaitStatus("CON_ASK_AES_GET_MD5")
    }

    @Test
    fun addressRulesAndRestarts() {
        startServer("0.0.0.0")
        host.idle()
        assertEquals(listOf("START", "NOWIFI"), statuses)
        data.ipAllowedWiFi2 = "10.1."
        server.restart("127.0.0.1", boinc, data)
        awaitStatus("WIFI_NOT_ALLOWED")
        data.ipAllowedWiFi3 = "127.0."
        data.ipAllowed1 = "127.0.0.2"
        server.restart("127.0.0.1", boinc, data)
        // The list below shows that the plain restart and the forced restart together add only one
        // START, followed by IDLE.
        server.restart("127.0.0.1", boinc, data, force = true)
        host.idle()
        assertEquals(listOf("START", "NOWIFI", "START", "WIFI_NOT_ALLOWED", "START", "IDLE"), statuses)
        assertNull(Gui().receive())
        awaitStatus("IPNOT")
        // no local client to relay to: the service is asked to reconnect it
        assertNull(Gui(from = "127.0.0.2").receive())
        // The client was never set up in this test, so CON_NOT follows.
        awaitStatus("CON_NOT")
        assertEquals(1, host.broadcasts(mBcId.idFromExternToServiceRestart).size)
        server.shutDown()
        host.idle()
        // Shutting down reports CLOSING as the last status.
        assertEquals("CLOSING", statuses.last())
    }
}
