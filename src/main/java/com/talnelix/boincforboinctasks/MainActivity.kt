package com.talnelix.boincforboinctasks

/**
 * Request code for the storage permission request; the result callback matches on it.
 */
const val MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1
var mPermissionAccessStorage = false
var mServiceRunning = false
val mBcId = BroadCastId()

var TIMER_UPDATE = 2000
var TIMER_UPDATE_FIRST = 500
val LOG_TAG = "BOINC For BoincTasks"
val BOINC_EOL = '\u0003'
