/*
 * Converts between byte arrays and lowercase hex strings, two digits per byte with the high nibble
 * first.
 */
package com.talnelix.boincforboinctasks.authenticate

class Hex {
    val hexArray = "0123456789abcdef".toCharArray()

    fun HexToByte(hexChars: String): ByteArray {
        val len: Int = hexChars.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // Each digit pair gives one byte, e.g. "3f" gives 3 shl 4 or 15 = 0x3f.
            data[i shr 1] = ((hexArray.indexOf(hexChars[i]) shl 4) or hexArray.indexOf(hexChars[i + 1])).toByte()
            i += 2
        }
        return data
    }

    fun byteToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking turns a negative byte such as -1 into 255, so v ushr 4 stays within 0..15.
            val v = (bytes[j].toInt() and 0xFF)
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

}
