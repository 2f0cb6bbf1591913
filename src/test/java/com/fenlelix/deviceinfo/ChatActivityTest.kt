package com.fenlelix.deviceinfo

import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ChatActivity as Robolectric starts it, with a peer device on 127.0.0.2 (the pom's lanchat.hosts). */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    /**
     * Declared before the controller, so the socket is bound before the activity starts.
     * reuseAddress lets the next test bind the same address again. soTimeout makes receive throw
     * after five seconds instead of blocking forever.
     */
    private val peer = DatagramSocket(null).apply {
        reuseAddress = true; soTimeout = 5000; bind(InetSocketAddress("127.0.0.2", 46666))
    }
    /**
     * Set up after the peer exists, so anything the screen sends on start can reach it.
     */
    private val controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
    private val chat get() = controller.get()
    /**
     * Relies on the nickname field coming before the message field in the view tree.
     */
    private val fields get() = views(chat.window.decorView).filterIsInstance<EditText>() // nickname, message

    @After
    fun close() {
        // LanChat's state is reached without an instance, so it is stopped explicitly for the next
        // test.
        LanChat.stop()
        peer.close()
    }

    /** Runs the main looper until [check] holds: datagrams arrive on LanChat's own thread. */
    private fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs UI updates that LanChat's thread has posted.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            // On timeout, the failure message lists everything on screen.
            assertTrue("timed out; the screen shows ${texts(chat)}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = text in texts(chat)

    private fun peerSends(vararg fields: Pair<String, Any>) {
        // Each datagram gets "p" set to 1 plus the caller's pairs. For example, ("t" to "hello",
        // "id" to "peer-a") yields an object with p, t and id keys.
        val bytes = JSONObject(mapOf("p" to 1, *fields)).toString().toByteArray()
        peer.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), 46666))
    }

    /** The next datagram of type [t] that reaches the peer and passes [check]. */
    private fun peerReceives(t: String, check: (JSONObject) -> Boolean = { true }): JSONObject {
        // 16 KB buffer. DatagramPacket would cut any longer datagram to this length.
        val buf = ByteArray(16 * 1024)
        while (true) {
            val packet = DatagramPacket(buf, buf.size)
            // Blocks up to the five-second soTimeout, then throws SocketTimeoutException and fails
            // the test.
            peer.receive(packet)
            val json = JSONObject(String(packet.data, 0, packet.length))
            // Skips datagrams of other types or that fail check, such as the periodic hellos
            // arriving while a msg is awaited.
            if (json.getString("t") == t && check(json)) return json
        }
    }

    private fun type(field: EditText, text: String, button: String) {
        field.setText(text)
        withText(chat, button).performClick()
        // Lets the press's posted work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsConnectedAndSaysHelloEveryThreeSeconds() {
        await { shows("已连接") }
        val id = peerReceives("hello").getString("id")
        // Advancing the main looper's clock by three seconds must trigger another hello with the
        // same id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(id, peerReceives("hello").getString("id"))
    }

    @Test
    fun peerHelloShowsOnlineAndItsByeRemovesIt() {
        peerSends("t" to "hello", "id" to "peer-a", "name" to "Alice")
        peerSends("t" to "hello", "id" to "peer-b", "name" to "Bea")
        // Peers follow 我 and the model, joined by 、, in the order of their first hello.
        await { shows("我（${Build.MODEL}）、Alice、Bea") }
        // A repeat hello from the same id renames the peer without moving it in the list.
        peerSends("t" to "hello", "id" to "peer-b", "name" to "Bee")
        await { shows("我（${Build.MODEL}）、Alice、Bee") }
        peerSends("t" to "bye", "id" to "peer-a")
        peerSends("t" to "bye", "id" to "peer-b")
        // After both byes, only the waiting text remains.
        await { shows("只有我在线 · 等待其他设备打开 FenleLix 聊天页") }
    }

    @Test
    fun nicknameIsTrimmedSavedAndAnnounced() {
        type(fields[0], "  Bob  ", "修改")
        assertEquals("昵称已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("Bob", LanChat.nickname(chat))
        peerReceives("hello") { it.getString("name") == "Bob" }
        assertTrue(shows("只有我在线 · 等待其他设备打开 FenleLix 聊天页"))
        // Names over 20 characters are cut to 20. Blank names fall back to Build.MODEL.
        LanChat.setNickname(chat, "x".repeat(25))
        assertEquals("x".repeat(20), LanChat.nickname(chat))
        LanChat.setNickname(chat, "   ")
        assertEquals(Build.MODEL, LanChat.nickname(chat))
    }

    @Test
    fun sendShowsOwnBubbleAndReachesPeers() {
        val input = fields[1]
        type(input, "hello there", "发送")
        await { shows("hello there") }
        assertEquals("", input.text.toString())
        assertEquals("hello there", peerReceives("msg").getString("text"))
        input.setText("by keyboard")
        // The keyboard's send action sends just as the button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("by keyboard", peerReceives("msg").getString("text"))

        val count = LanChat.messagesSnapshot().size
        // A blank message adds nothing to the message list.
        type(input, "   ", "发送")
        assertEquals(count, LanChat.messagesSnapshot().size)

        // Stopping the service directly, without leaving the screen, must still show 未连接.
        LanChat.stop()
        await { shows("未连接") }
        type(input, "later", "发送")
        assertEquals("聊天服务未启动，请检查网络", ShadowToast.getTextOfLatestToast())
        // A failed send keeps the typed text in the field.
        assertEquals("later", input.text.toString())
        assertEquals(1, texts(chat).count { it == "later" }) // the field alone, no bubble
    }

    @Test
    fun peerMessageShowsOnceWithNameAndTime() {
        val ts = 1_700_000_000_000L
        // The same mid arrives twice but must produce a single bubble. The following message acts
        // as a marker: once it shows, the duplicates have been handled.
        repeat(2) { peerSends("t" to "msg", "id" to "peer-c", "mid" to "mid-once", "name" to "Carol", "text" to "only once", "ts" to ts) }
        peerSends("t" to "msg", "id" to "peer-c", "mid" to "mid-after", "name" to "Carol", "text" to "after", "ts" to ts)
        await { shows("after") }
        assertEquals(1, texts(chat).count { it == "only once" })
        // The sender line is the name, a middle dot, and the time as HH:mm in the default time
        // zone.
        assertTrue(shows("Carol · " + SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ts))))
    }

    @Test
    fun ownBubbleIsRecalledHereAndOnPeers() {
        type(fields[1], "take me back", "发送")
        await { shows("take me back") }
        val mid = peerReceives("msg").getString("mid")
        (withText(chat, "take me back").parent as android.view.View).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The bubble's text is replaced by the recall notice, not shown next to it.
        await { shows("你撤回了一条消息") && !shows("take me back") }
        // Recalling sends del carrying the recalled message's own mid.
        assertEquals(mid, peerReceives("del").getString("mid"))
    }

    @Test
    fun peerRecallsOnlyItsOwnMessage() {
        peerSends("t" to "msg", "id" to "peer-d", "mid" to "mid-oops", "name" to "Dave", "text" to "oops", "ts" to 1L)
        // The del comes from a different id than the message's sender, so it must be ignored. The
        // marker confirms it was received first.
        peerSends("t" to "del", "id" to "peer-e", "mid" to "mid-oops")
        peerSends("t" to "msg", "id" to "peer-d", "mid" to "mid-mark", "name" to "Dave", "text" to "marker", "ts" to 2L)
        await { shows("marker") }
        assertTrue(shows("oops"))
        peerSends("t" to "del", "id" to "peer-d", "mid" to "mid-oops")
        await { shows("Dave 撤回了一条消息") && !shows("oops") }
    }

    @Test
    fun leavingTheScreenStopsAndSaysBye() {
        // Reads one hello to learn this device's id before leaving.
        val id = peerReceives("hello").getString("id")
        withText(chat, "返回").performClick()
        // Drives the rest of the lifecycle to destroy, after which LanChat must be stopped and a
        // bye with the same id sent.
        controller.pause().stop().destroy()
        assertFalse(LanChat.running)
        assertEquals(id, peerReceives("bye").getString("id"))
    }
}
