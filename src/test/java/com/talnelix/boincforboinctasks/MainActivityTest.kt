package com.talnelix.boincforboinctasks

import android.provider.Settings
import android.widget.Button
import com.talnelix.boincforboinctasks.service.BoincService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    @After
    fun stop() = host.stop()

    @Test
    fun opensWithTitleAndViewsAndStartsAndBindsTheService() {
        host.setWifi("127.0.0.1")
        host.setBattery(charging = true)
        val main = host.start()
        assertEquals("(1.8) BOINC for BoincTasks", main.supportActionBar!!.title)
        assertEquals("Suspend", main.findViewById<Button>(R.id.button_boinc_pause).text)
        for (id in listOf(R.id.TextViewStatus, R.id.TextViewStatusGui, R.id.TextViewDebugLog, R.id.frame_container)) {
            assertNotNull(main.findViewById(id))
        }
        assertEquals(BoincService::class.java.name, host.startedIntent!!.component!!.className)
        assertTrue(main.mBound)
        assertTrue(main.mService === host.service.get())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).nextStartedActivity.action)
    }
}
