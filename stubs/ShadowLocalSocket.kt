// Stand-in for the phone's android.net.LocalSocket, which Robolectric cannot connect: a Robolectric
// shadow that hands connect, the two streams and close to the JDK's unix domain SocketChannel.
package com.talnelix.boincforboinctasks.stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var mChannel: SocketChannel? = null

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            // The address's namespace is ignored and its name is used as a filesystem path, unlike
            // Android, where a name-only address defaults to the abstract namespace.
            channel.connect(UnixDomainSocketAddress.of(endpoint.name))
        } catch (e: IOException) {
            channel.close()
            throw e
        }
        mChannel = channel
    }

    @Implementation
    fun getInputStream(): InputStream = Channels.newInputStream(channel())

    @Implementation
    fun getOutputStream(): OutputStream = Channels.newOutputStream(channel())

    @Implementation
    fun close() {
        mChannel?.close()
    }

    private fun channel(): SocketChannel = mChannel ?: throw IOException("socket not connected")
}
