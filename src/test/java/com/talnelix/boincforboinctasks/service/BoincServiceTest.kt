/*
 * Drives BoincService through the AppHost, with a real client process in the app's client folder.
 * The tests cover installing the client files, starting and authorising the client, the watchdog's
 * periodic status and notification, suspend and resume, stopping and restarting the service,
 * restarting the external GUI server, and what happens when the client stops answering, depending
 * on charging and the keep-alive preference. An RpcClient talks to the client directly over its
 * unix socket, using the password file the client writes. host.idle advances time so scheduled
 * work runs, and the status is read from the main screen's text views.
 */
package com.talnelix.boincforboinctasks.service

import android.app.Notification
import android.content.Intent
import com.talnelix.boincforboinctasks.AppHost
import com.talnelix.boincforboinctasks.R
import com.talnelix.boincforboinctasks.mBcId
import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoincServiceTest {
    private val host = AppHost()
    /**
     * Every path below is this folder joined to a file name, which is why it ends with a slash.
     */
    private val dir = "/data/data/com.talnelix.boincforboinctasks/client/"
    /**
     * After a watchdog report the status holds a time stamp, the client state, and then the task
     * list, which reads "No tasks" when the client has no results.
     */
    private val running = Regex("\\d\\d:\\d\\d:\\d\\d:BOINC client running\nNo tasks")

    @After
    fun stop() = host.stop()

    private fun status() = host.text(R.id.TextViewStatus)

    /**
     * Makes a get_host_info request as another app would and returns the reply's hash, so that two
     * calls can be compared across a restart.
     */
    private fun exchangeHash(): String {
        host.app.sendBroadcast(Intent(mBcId.idAppToBoincForBoincTasks)
            .putExtra(mBcId.idAppExchangeCommand, "<get_host_info/>\n").putExtra(mBcId.idAppExchangeId, "1"))
        host.idle()
        val reply = host.broadcasts(mBcId.idAppFromBoincForBoincTasks).last()
        assertTrue(reply.getStringExtra(mBcId.idAppExchangeReply)!!.contains("<host_info>"))
        return reply.getStringExtra(mBcId.idAppExchangeHash)!!
    }

    @Test
    fun installsStartsAndAuthorisesTheClient() {
        host.start()
        for (file in listOf("boinc_client", "ca-bundle.crt", "cc_config.xml", "all_projects_list.xml", ".nomedia")) {
            assertTrue(file, File(dir + file).exists())
        }
        assertTrue(host.clientRunning())
        assertEquals("BOINC client started", status())
        val notification = shadowOf(host.service.get()).lastForegroundNotification
        assertEquals("BOINC for BoincTasks 1.8", notification.extras.getString(Notification.EXTRA_TITLE))
        val client = RpcClient()
        assertTrue(client.open(dir + "boinc_socket"))
        assertTrue(client.authorizeGuiFromFile(dir + "gui_rpc_auth.cfg"))
        client.sendRequest("<get_host_info/>\n")
        assertTrue(client.receiveReply().contains("SDK: 35"))
        // a password the client did not write is refused: another client owns the socket
        val wrong = File.createTempFile("auth", ".cfg").apply { writeText("wrong") }
        // The socket is opened again so the wrong password is tried on a connection that has not
        // yet been authorised.
        assertTrue(client.open(dir + "boinc_socket"))
        assertFalse(client.authorizeGuiFromFile(wrong.path))
        assertFalse(client.isAuthorized())
        assertTrue(client.isOtherClientRunning())
        client.close()
    }

    @Test
    fun watchdogReportsTheDeviceAndShowsTheTasks() {
        host.start()
        // 4500 ms of idle time covers one watchdog report; the other tests wait the same span
        // whenever they need a report.
        host.idle(4500)
        assertTrue(status(), status().matches(running))
        // No battery is set in this test, and the log shows charging, 95% and 31°C.
        assertEquals("\nCharging: yes, Battery: 95%, Temperature: 31\u00B0C\n\n", host.text(R.id.TextViewDebugLog))
        val notification = shadowOf(host.service.get()).lastForegroundNotification
        assertEquals(R.drawable.service_icon, notification.smallIcon.resId)
        assertEquals("BOINC client running", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun suspendAndResumeFlipTheUserActiveReport() {
        val main = host.start()
        val button = main.findViewById<android.widget.Button>(R.id.button_boinc_pause)
        button.performClick()
        assertEquals("Resume", button.text)
        // Suspending is reported to the client as an active user, and resuming clears that flag
        // again.
        assertTrue(host.service.get().mDeviceStatus.isUserActive)
        button.performClick()
        assertEquals("Suspend", button.text)
        assertFalse(host.service.get().mDeviceStatus.isUserActive)
        host.idle(4500)
        assertTrue(status().matches(running))
    }

    @Test
    fun stopServiceMakesTheClientQuitAndStartRunsItAgain() {
        val main = host.start()
        // Stopping first closes the client and shows a progress text. Only 600 ms later is the
        // service itself asked to stop.
        shadowOf(main).clickMenuItem(R.id.stop_service)
        assertEquals("Closing the BOINC client\u2026", host.text(R.id.progress_bar_text_view))
        host.idle(600)
        assertEquals(BoincService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
        // Robolectric records stop and start requests without running them, so the host drives the
        // service's destroy, create and start around the menu clicks.
        host.stopService()
        assertEquals("Service stopped", status())
        assertFalse(host.clientRunning())
        host.createService()
        shadowOf(main).clickMenuItem(R.id.start_service)
        host.startService()
        assertEquals("BOINC client started", status())
        assertTrue(host.clientRunning())
    }

    @Test
    fun restartRequestReconnectsTheClientAndTheGuiServer() {
        host.setPreference("rpcExternEnable", true)
        host.start()
        val hash = exchangeHash()
        // Counts the server starts so far, so the loop can be checked for exactly one more start
        // per request.
        val starts = host.broadcasts(mBcId.idFromExternConnectionM).count { it.getStringExtra("data") == "START" }
        // each request restarts the server on the same port, and it accepts a GUI again
        for (i in 0 until 10) {
            host.app.sendBroadcast(Intent(mBcId.idFromExternToServiceRestart))
            host.idle()
            // The connect throws if nothing listens on the GUI port, so it proves the server is
            // back after every restart.
            Socket("127.0.0.1", 31416).close()
        }
        // After the restarts, the hash of the same host_info request differs from the one taken
        // before them.
        assertNotEquals(hash, exchangeHash())
        assertEquals(starts + 10, host.broadcasts(mBcId.idFromExternConnectionM).count { it.getStringExtra("data") == "START" })
    }

    @Test
    fun notChargingStopsAClientThatStoppedAnswering() {
        host.start()
        quitClient()
        host.setBattery(charging = false)
        host.idle(4500)
        // Without keep-alive and off the charger, a client that does not answer is shut down
        // rather than restarted.
        assertTrue(host.broadcasts(mBcId.idFromService).any {
            it.getStringExtra(mBcId.idStatus)!!.endsWith("BOINC client not charging, shut down") })
        assertFalse(host.clientRunning())
    }

    @Test
    fun notChargingWithKeepAliveRestartsTheClient() {
        host.setPreference("settingsOnBatteriesKeepAlive", true)
        host.start()
        quitClient()
        host.setBattery(charging = false)
        host.idle(4500)
        assertTrue(status(), status().endsWith("BOINC client restarting"))
        // With keep-alive on, the restarted client is running after 8000 ms, and a further 4000 ms
        // brings the next report.
        host.idle(8000)
        assertTrue(host.clientRunning())
        host.idle(4000)
        assertTrue(status(), status().matches(running))
    }

    @Test
    fun chargingRestartsAClientThatStoppedAnswering() {
        host.start()
        quitClient()
        host.idle(4000)
        assertTrue(status(), status().endsWith("BOINC client restarting"))
        // While charging, the restart and the following report are awaited in one 40000 ms span.
        host.idle(40000)
        assertTrue(host.clientRunning())
        assertTrue(status(), status().matches(running))
    }

    /**
     * The client quits behind the service's back; the next watchdog report fails.
     */
    private fun quitClient() {
        val client = RpcClient()
        client.open(dir + "boinc_socket")
        client.authorizeGuiFromFile(dir + "gui_rpc_auth.cfg")
        assertTrue(client.quit())
        // A wall-clock wait, since the client exits in real time and not on the idle clock. After
        // it, the idle span runs the watchdog against the closed client.
        Thread.sleep(2000)
        host.idle(4500)
    }
}
