/*
 * Checks the broadcast exchange between the service and other apps. A request is an
 * idAppToBoincForBoincTasks broadcast that carries a command and an id. Its answer comes back on
 * idAppFromBoincForBoincTasks with that id, a part index, a hash and the client's reply text. An
 * info request is answered with the charging state, battery level, temperature and a clock time
 * instead. Each test sets the battery before the host starts and stops the host afterwards.
 */
package com.talnelix.boincforboinctasks.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.talnelix.boincforboinctasks.AppHost
import com.talnelix.boincforboinctasks.mBcId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppExchangeTest {
    private val host = AppHost()

    @Before
    fun battery() = host.setBattery(charging = true, level = 87, temperature = 295)

    @After
    fun stop() = host.stop()

    private fun replies() = host.broadcasts(mBcId.idAppFromBoincForBoincTasks)

    @Test
    fun anotherAppGetsTheClientsReplyAndTheDeviceInfo() {
        host.start()
        host.app.sendBroadcast(Intent(mBcId.idAppToBoincForBoincTasks)
            .putExtra(mBcId.idAppExchangeCommand, "<get_state/>\n").putExtra(mBcId.idAppExchangeId, "7"))
        host.idle()
        // A reply that fits in one part comes as a single broadcast with index "-1", the same
        // index that marks the last part of a split reply.
        val reply = replies().single()
        assertEquals("7", reply.getStringExtra(mBcId.idAppExchangeId))
        assertEquals("-1", reply.getStringExtra(mBcId.idAppExchangeIdx))
        assertTrue(reply.getStringExtra(mBcId.idAppExchangeHash)!!.matches(Regex("[0-9a-f]{32}")))
        assertTrue(reply.getStringExtra(mBcId.idAppExchangeReply)!!.contains("<client_state>"))
        // Only the presence of this extra selects the info command, so its value is empty.
        host.app.sendBroadcast(Intent(mBcId.idAppToBoincForBoincTasks).putExtra(mBcId.idAppExchangeCommandInfo, ""))
        host.idle()
        // The earlier get_state reply is still among the recorded broadcasts, so the info answer
        // is the last one.
        val info = replies().last()
        assertEquals("yes", info.getStringExtra(mBcId.idAppExchangeCharging))
        assertEquals("87", info.getStringExtra(mBcId.idAppExchangeBattery))
        assertEquals("29", info.getStringExtra(mBcId.idAppExchangeTemperature))
        assertTrue(info.getStringExtra(mBcId.idAppExchangeReplyInfo)!!.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun anAppWithoutThePermissionNeitherAsksTheClientNorReadsItsReplies() {
        host.start()
        // Robolectric installs a second package here, and a context created for it makes the
        // following broadcasts come from that other app.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.other" })
        val other = host.app.createPackageContext("org.example.other", 0)
        val heard = ArrayList<Intent>()
        other.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard.add(intent) }
        }, IntentFilter(mBcId.idAppFromBoincForBoincTasks))
        other.sendBroadcast(Intent(mBcId.idAppToBoincForBoincTasks)
            .putExtra(mBcId.idAppExchangeCommand, "<get_state/>\n").putExtra(mBcId.idAppExchangeId, "9"))
        host.idle()
        assertTrue(replies().isEmpty())
        host.app.sendBroadcast(Intent(mBcId.idAppToBoincForBoincTasks)
            .putExtra(mBcId.idAppExchangeCommand, "<get_state/>\n").putExtra(mBcId.idAppExchangeId, "7"))
        host.idle()
        assertEquals("7", replies().single().getStringExtra(mBcId.idAppExchangeId))
        // The reply to the host's own request at id 7 did go out, yet the receiver registered
        // through the other package's context got nothing.
        assertTrue(heard.isEmpty())
    }

    @Test
    fun aLongReplyComesInPartsWithAnErrorHashWithoutTheClient() {
        // The service object exists but is not started, so there is no client to hash against, and
        // every part carries "error" as its hash.
        host.start(startService = false)
        // The reply is 40000 characters long, which splits into parts of 16384, 16384 and 7232.
        // That gives indexes 0 and 1, and -1 on the last part.
        val reply = "0123456789".repeat(4000)
        host.service.get().sendAppExchange("8", reply)
        val parts = replies()
        assertEquals(listOf("0", "1", "-1"), parts.map { it.getStringExtra(mBcId.idAppExchangeIdx) })
        assertEquals(16384, parts[0].getStringExtra(mBcId.idAppExchangeReply)!!.length)
        assertEquals(reply, parts.joinToString("") { it.getStringExtra(mBcId.idAppExchangeReply)!! })
        assertTrue(parts.all { it.getStringExtra(mBcId.idAppExchangeHash) == "error" && it.getStringExtra(mBcId.idAppExchangeId) == "8" })
    }
}
