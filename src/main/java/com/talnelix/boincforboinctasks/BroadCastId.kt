package com.talnelix.boincforboinctasks

class BroadCastId {
    // Messages to/from Service, UI

        val idToService = "BOINC_FOR_BOINCTASKS_APP"
        /**
         * The service and its clients must use the same action strings, or broadcasts go
         * unmatched.
         */
        val idFromService = "BOINC_FOR_BOINCTASKS_SVC"
        val idFromExternToServiceRestart = "RPC_EXTERN_TO_SERVICE_RESTART"
        val idFromExternConnection = "RPC_EXTERN_FROM_CONNECTION"
        val idFromExternConnectionM = "RPC_EXTERN_FROM_CONNECTION_M"

        val idStatus ="0"
        val idBoincStatus = "1"

        // Messages to/from App and Activity via Intent bundle

        val idAppToBoincForBoincTasks = "TO_BOINC_FOR_BOINCTASKS"
        val idAppFromBoincForBoincTasks = "FROM_BOINC_FOR_BOINCTASKS"
        // Signature permission: senders to the service and receivers of its replies must hold it.
        val idAppExchangePermission = "com.talnelix.boincforboinctasks.permission.APP_EXCHANGE"

        /**
         * Keys for Intent bundle extras; sender and receiver must agree on each string exactly.
         */
        val idAppExchangeCommand = "Command"
        val idAppExchangeReply = "Reply"
        val idAppExchangeId = "Id"
        val idAppExchangeIdx = "Idx"
        val idAppExchangeHash = "Hash"
        val idAppExchangeCommandInfo = "Info"
        val idAppExchangeReplyInfo = "InfoR"
        val idAppExchangeCharging = "Charge"
        val idAppExchangeBattery = "Batt"
        val idAppExchangeTemperature = "Temp"
}
