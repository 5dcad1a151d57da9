/*
 * Sends each message to logcat and, once start has created a log file, appends it to that file,
 * while also keeping the last 20 lines in memory for readDebugLog. Until start succeeds, or when
 * it is disabled or fails, messages still reach logcat and the memory buffer.
 */
package com.talnelix.boincforboinctasks.helper

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import kotlin.collections.ArrayDeque

object xLog {

    private lateinit var mFolder: File
    private var mbValid = false
    private var mbDebugLog = true
    private var mTag : String = "BT"
    private var mFileName = "?"
    private val mDeque = ArrayDeque<String>()

    fun start(context: Context, bEnable: Boolean){
        // Reset first so that a disabled or failed restart stops writes to the previous file.
        mbValid = false
        if (!bEnable) {
            Log.v(mTag, "Debug disabled, not logging to file")
            return
        }
        try {
            val path = android.os.Environment.getExternalStorageDirectory().toString()+File.separator+"BOINC for BoincTasks"+File.separator+"logging"+File.separator
            mFolder = File(path)
            if(!mFolder.exists()){
                mFolder.mkdirs()
            }
            val dateFile = getDateFile()
            val timeFile = getTimeFile()

            // The name is tag, date and time, such as BT-<month>_<dd>_<yyyy>-<HH>_<mm>_<ss>.log;
            // createNewFile returns false if that name already exists, which leaves file logging
            // off.
            mFileName = path+mTag+"-"+dateFile+"-"+timeFile+".log"
            val newFile = File(mFileName)
            val txtEnabled = newFile.createNewFile()
            if(txtEnabled){
                Log.v(mTag, "Start logging to file:" + mFileName)
                mbValid = true
            }else Log.e(mTag, "Failed to create logging file:?")
        } catch(e: Exception){
            Log.e(mTag, "Failed to create logging file:?$e")
        }
    }

    fun v(msg: String) {
        Log.v(mTag, msg)
        writeFile(msg)
    }

    fun e(msg: String) {
        Log.e(mTag, msg)
        writeFile("ERROR:$msg")
    }

    fun setTag(name: String){
        mTag = name
    }

    @Synchronized
    private fun writeFile(msg : String){
        // Each line is timestamped and ends in a newline, so readDebugLog can join lines without
        // separators.
        val line = getTime()+":"+msg+"\n"
        // Keep the last 20 lines in memory
        if(mbDebugLog){
            mDeque.add(line)
            if(mDeque.size > 20){
                mDeque.removeFirst()
            }
        }
        if(mbValid){
            try {
                // The file is opened in append mode and closed again for every line, so each line
                // is written out before the call returns.
                FileWriter(mFileName, true).use { wr ->
                    wr.write(line)
                }
            } catch (e: Exception) {
                Log.e(mTag, "Failed to create logging file:$mFileName:$e")
            }
        }
    }

    @Synchronized
    fun readDebugLog() : String {
        var sLog = ""
        for(line in mDeque) {
            sLog += line
        }
        return sLog
    }

}
