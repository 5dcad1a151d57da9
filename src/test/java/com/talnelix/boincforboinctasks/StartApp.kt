package com.talnelix.boincforboinctasks

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine (README): not part of the test run. Saved preferences come from
 * -Dpref.KEY=VALUE, the run lasts -Dstart.seconds (30), and the screen's texts print as they change.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = AppHost()
        for (name in System.getProperties().stringPropertyNames().filter { it.startsWith("pref.") }) {
            val value = System.getProperty(name)
            host.setPreference(name.removePrefix("pref."), if (value == "true" || value == "false") value.toBoolean() else value)
        }
        val main = host.start()
        println("Title: " + main.supportActionBar?.title)
        val views = listOf(R.id.button_boinc_pause, R.id.TextViewStatus, R.id.TextViewStatusGui, R.id.TextViewDebugLog)
        val shown = HashMap<Int, String>()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("start.seconds", "30").toLong()
        while (System.currentTimeMillis() < end) {
            for (id in views) {
                val text = main.findViewById<TextView>(id).text.toString()
                if (shown[id] != text) {
                    shown[id] = text
                    println(main.resources.getResourceEntryName(id) + ": " + text)
                }
            }
            host.idle(200)
            Thread.sleep(200)
        }
        host.stop()
        println("Stopped")
    }
}
