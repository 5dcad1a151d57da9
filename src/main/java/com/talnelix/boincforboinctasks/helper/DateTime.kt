/*
 * Formats the current moment with SimpleDateFormat in the default locale; the File variants use
 * underscores instead of colons and dots so that xLog can put them in file names.
 */
package com.talnelix.boincforboinctasks.helper

import java.text.SimpleDateFormat
import java.util.Date

fun getTime() : String {
    return getFormattedDate("HH:mm:ss")
}

fun getDate() : String {
    return getFormattedDate("MMMM.dd.yyyy")
}

fun getTimeFile() : String {
    return getFormattedDate("HH_mm_ss")
}

fun getDateFile() : String {
    return getFormattedDate("MMMM_dd_yyyy")
}

fun getDateYear() : String {
    return getFormattedDate("yyyy")
}

private fun getFormattedDate(format: String) : String {
    return SimpleDateFormat(format).format(Date())

}
