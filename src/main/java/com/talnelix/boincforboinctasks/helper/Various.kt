package com.talnelix.boincforboinctasks.helper

import java.io.File
import java.io.InputStream
import org.apache.commons.io.FileUtils

/**
 * Writes the whole stream to destFile with commons-io, which creates missing parent folders and
 * replaces existing content.
 */
fun InputStream.copyToFile(destFile: File) {
    FileUtils.copyInputStreamToFile(this, destFile)
}

/**
 * True when the string contains at least one of the parts.
 */
fun String.containsAny(vararg parts: String): Boolean {
    return parts.any { contains(it) }
}
