package com.talnelix.boincforboinctasks.service

import android.content.Intent
import com.talnelix.boincforboinctasks.AppHost
import com.talnelix.boincforboinctasks.mBcId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        val reply = replies().single()
        assertEquals("7", reply.getStringExtra(mBcId.idAppExchangeId))
        assertEquals("-1", reply.getStringExtra(mBcId.idAppExchangeIdx))
        assertTrue(reply.getStringExtra(mBcId.idAppExchangeHash)!!.matches(Regex("[0-9a-f]{32}")))
        assertTrue(reply.getStringExtra(mBcId.idAppExchangeReply)!!.contains("<client_state>"))
        host.app.sendBroadcast(Intent(mBcId.idAppToBoincForBoincTasks).putExtra(mBcId.idAppExchangeCommandInfo, ""))
        host.idle()
        val info = replies().last()
        assertEquals("yes", info.getStringExtra(mBcId.idAppExchangeCharging))
        assertEquals("87", info.getStringExtra(mBcId.idAppExchangeBattery))
        assertEquals("29", info.getStringExtra(mBcId.idAppExchangeTemperature))
        assertTrue(info.getStringExtra(mBcId.idAppExchangeReplyInfo)!!.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun aLongReplyComesInPartsWithAnErrorHashWithoutTheClient() {
        host.start(startService = false)
        val reply = "0123456789".repeat(4000)
        host.service.get().sendAppExchange("8", reply)
        val parts = replies()
        assertEquals(listOf("0", "1", "-1"), parts.map { it.getStringExtra(mBcId.idAppExchangeIdx) })
        assertEquals(16384, parts[0].getStringExtra(mBcId.idAppExchangeReply)!!.length)
        assertEquals(reply, parts.joinToString("") { it.getStringExtra(mBcId.idAppExchangeReply)!! })
        assertTrue(parts.all { it.getStringExtra(mBcId.idAppExchangeHash) == "error" && it.getStringExtra(mBcId.idAppExchangeId) == "8" })
    }
}
