package com.talnelix.boincforboinctasks.service.guiExtern

/**
 * The GUI settings screen's values for the external GUI server; defaults as the preferences'.
 * Empty allowed addresses are ignored; with all four empty, every address is allowed.
 */
class RpcSettingsData {
    var externEnabled = false
    var externEncryption = true
    var externPasswrd = ""
    var port = "31416"
    var ipAllowed1 = ""
    var ipAllowed2 = ""
    var ipAllowed3 = ""
    var ipAllowed4 = ""
    var ipAllowedWiFi1 = ""
    var ipAllowedWiFi2 = ""
    var ipAllowedWiFi3 = ""
    var ipAllowedWiFi4 = ""
}
