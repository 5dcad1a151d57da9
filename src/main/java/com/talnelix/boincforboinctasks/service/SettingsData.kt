package com.talnelix.boincforboinctasks.service

/**
 * The settings screen's values that the service follows; defaults as the preferences'.
 */
class SettingsData {
    var notice = true
    var keepAliveOnBatteries = false
    var runOnBatteries = false
    var batteryLevel = 90
}
