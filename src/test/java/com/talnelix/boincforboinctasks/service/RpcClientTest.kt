/*
 * Checks how RpcClient.getResults turns a results reply into text. A thread plays the client on a
 * unix domain socket in a temporary folder: it reads each request up to its terminating byte 3 and
 * answers with the next canned reply, also ending in byte 3. The three calls take those replies in
 * order, so the second call gets the same tasks in detailed form and the third gets an empty list.
 */
package com.talnelix.boincforboinctasks.service

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RpcClientTest {
    /**
     * Two results: wu_1 is active at a fraction done of 0.251, and wu_2 has no active_task block.
     */
    private val tasks = "<boinc_gui_rpc_reply>\n<results>\n<result>\n<name>wu_1</name>\n<state>2</state>\n" +
        "<active_task>\n<active_task_state>1</active_task_state>\n<scheduler_state>2</scheduler_state>\n" +
        "<fraction_done>0.251000</fraction_done>\n</active_task>\n</result>\n" +
        "<result>\n<name>wu_2</name>\n<state>2</state>\n</result>\n</results>\n</boinc_gui_rpc_reply>\n"

    @Test
    fun getResultsGivesALinePerTaskOrSaysThereAreNone() {
        // a client that answers each request with the next reply
        val address = UnixDomainSocketAddress.of(Files.createTempDirectory("rpc").resolve("boinc_socket"))
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
        val replies = listOf(tasks, tasks, "<boinc_gui_rpc_reply>\n<results>\n</results>\n</boinc_gui_rpc_reply>\n")
        thread {
            server.accept().use { channel ->
                for (reply in replies) {
                    val buffer = ByteBuffer.allocate(4096)
                    // Reads until the last byte received is the terminator. The 4096-byte buffer
                    // holds the whole request, since it is never cleared between reads.
                    while (buffer.position() == 0 || buffer.get(buffer.position() - 1) != 3.toByte()) channel.read(buffer)
                    channel.write(ByteBuffer.wrap((reply + "\u0003").toByteArray()))
                }
            }
        }
        val client = RpcClient()
        client.open(address.path.toString())
        // Short form: name and fraction done as a percent with three decimals, so 0.251000 gives
        // "25.100%". A task without active_task shows 0.000%.
        assertEquals("wu_1 25.100%\nwu_2 0.000%\n", client.getResults(false))
        // The detailed form adds state, task and scheduler, which stay empty for a result without
        // an active_task.
        assertEquals("wu_1 25.100%, state: 2, task: 1, scheduler: 2\nwu_2 0.000%, state: 2, task: , scheduler: \n",
            client.getResults(true))
        // An empty results list gives "No tasks", with no trailing newline.
        assertEquals("No tasks", client.getResults(false))
        client.close()
        server.close()
    }
}
