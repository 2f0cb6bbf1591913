package com.fenlelix.deviceinfo

import android.content.Context
import android.content.SharedPreferences
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Zero-config LAN group chat.
 *
 * Discovery: every device periodically sends a small JSON "hello" datagram to the LAN so peers
 * show up as online. Messaging: a chat message gets a random id, is stored locally, and is sent as a
 * UDP datagram to the multicast group `239.255.66.77:46666` and to broadcast addresses. Delivery is
 * BEST-EFFORT — UDP is unreliable and datagrams are silently lost if the network blocks them. There
 * is no server, no login, no pairing. Messages are in-memory only and vanish when the app process
 * is killed.
 *
 * This is a process-wide singleton; listener callbacks are dispatched on the UI thread.
 */
object LanChat {

    private const val GROUP = "239.255.66.77"
    private const val PORT = 46666
    private const val PROTO = 1
    private const val HELLO_MS = 3000L
    private const val PEER_TIMEOUT = 12_000L
    private const val PREFS = "fenlelix_chat"

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val peers = ConcurrentHashMap<String, LanPeer>()
    private val messages = ArrayList<LanMessage>()
    private val authors = HashMap<String, String>() // mid -> sender id of received messages, guarded by [messages]
    private val seenIds = LinkedHashSet<String>()
    private val listeners = LinkedHashSet<() -> Unit>()

    private var socket: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var targets: List<InetAddress> = emptyList()
    private var helloTask: Runnable? = null
    private var deviceId = ""
    private var nickname = ""

    @Volatile
    var running = false
        private set

    /** A thread-safe copy of the chat history, oldest first. */
    fun messagesSnapshot(): List<LanMessage> = synchronized(messages) { messages.toList() }

    /** Peers seen recently, name ascending, excluding peers that have timed out. */
    fun peersSnapshot(): List<LanPeer> = peers.values
        .filter { System.currentTimeMillis() - it.lastSeen < PEER_TIMEOUT }
        .sortedBy { it.name }

    fun nickname(context: Context): String =
        prefs(context).getString("name", null)?.takeIf { it.isNotBlank() } ?: Build.MODEL

    fun setNickname(context: Context, value: String) {
        val clean = value.trim().take(20).ifBlank { Build.MODEL }
        prefs(context).edit().putString("name", clean).apply()
        nickname = clean
        if (running) sendHello()
    }

    fun addListener(listener: () -> Unit): Boolean =
        synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: () -> Unit): Boolean =
        synchronized(listeners) { listeners.remove(listener) }

    @Synchronized
    fun start(context: Context) {
        if (running) return
        val app = context.applicationContext
        val prefs = prefs(app)
        var id = prefs.getString("id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("id", id).apply()
        }
        deviceId = id
        nickname = nickname(app)
        try {
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            multicastLock = wifi?.createMulticastLock("fenlelix-lan-chat")?.apply {
                setReferenceCounted(false)
                acquire()
            }
            val sock = MulticastSocket(null).apply {
                reuseAddress = true
                broadcast = true
                timeToLive = 1
                bind(InetSocketAddress(PORT))
            }
            socket = sock
            // The setting lanchat.hosts (comma-separated) replaces the group and broadcasts.
            val hosts = System.getProperty("lanchat.hosts")
            targets = hosts?.split(',')?.map { InetAddress.getByName(it.trim()) } ?: buildTargets(app)
            try {
                if (hosts == null) sock.joinGroup(InetAddress.getByName(GROUP))
            } catch (_: Exception) {
            }
            running = true
            thread(name = "fenlelix-lan-rx", isDaemon = true) { receiveLoop() }
            val task = object : Runnable {
                override fun run() {
                    if (!running) return
                    sendHello()
                    prunePeers()
                    main.postDelayed(this, HELLO_MS)
                }
            }
            helloTask = task
            main.post(task)
        } catch (_: Exception) {
            // Multicast off / no usable Wi-Fi — leave the chat gracefully inactive.
            running = false
            closeSocket()
        }
        notifyChanged()
    }

    @Synchronized
    fun stop() {
        if (!running) return
        sendBye()
        running = false
        helloTask?.let { main.removeCallbacks(it) }
        helloTask = null
        closeSocket()
        peers.clear()
        notifyChanged()
    }

    /** Sends a message to the LAN (no-op if blank or the chat is inactive). */
    fun send(text: String) {
        val body = text.trim().take(2000)
        if (body.isEmpty() || !running) return
        val mid = UUID.randomUUID().toString()
        val msg = LanMessage(mid, deviceId, nickname, body, System.currentTimeMillis(), self = true)
        remember(mid)
        append(msg)
        val json = JSONObject()
            .put("p", PROTO).put("t", "msg").put("mid", mid).put("id", deviceId)
            .put("name", nickname).put("text", body).put("ts", msg.ts).toString()
        sendRaw(json)
    }

    /** Recalls one of this device's own messages on every peer and locally. */
    fun revoke(mid: String) {
        if (!running || mid.isBlank() || !markRecalled(mid)) return
        val json = JSONObject()
            .put("p", PROTO).put("t", "del").put("mid", mid).put("id", deviceId)
            .put("name", nickname).toString()
        sendRaw(json)
    }

    private fun receiveLoop() {
        val buf = ByteArray(16 * 1024)
        while (running) {
            try {
                val packet = DatagramPacket(buf, buf.size)
                val sock = socket ?: break
                sock.receive(packet)
                handle(String(packet.data, 0, packet.length))
            } catch (_: Exception) {
                if (!running) break
            }
        }
    }

    private fun handle(raw: String) {
        try {
            val j = JSONObject(raw)
            if (j.optInt("p") != PROTO) return
            val from = j.optString("id")
            when (j.optString("t")) {
                "hello" -> {
                    if (from.isBlank() || from == deviceId) return
                    val name = j.optString("name").ifBlank { "未命名设备" }
                    val now = System.currentTimeMillis()
                    val peer = peers[from]
                    if (peer == null) {
                        peers[from] = LanPeer(from, name, now)
                        notifyChanged()
                    } else {
                        val renamed = peer.name != name
                        peer.name = name
                        peer.lastSeen = now
                        if (renamed) notifyChanged()
                    }
                }
                "bye" -> {
                    if (peers.remove(from) != null) notifyChanged()
                }
                "msg" -> {
                    if (from == deviceId) return // ignore our own looped-back datagram
                    val mid = j.optString("mid")
                    val text = j.optString("text")
                    if (mid.isBlank() || text.isBlank()) return
                    if (!remember(mid)) return // duplicate delivery
                    val name = j.optString("name").ifBlank { "未命名设备" }
                    val ts = j.optLong("ts", System.currentTimeMillis())
                    synchronized(messages) { authors[mid] = from }
                    append(LanMessage(mid, from, name, text, ts, self = false))
                }
                "del" -> {
                    if (from == deviceId) return
                    val mid = j.optString("mid")
                    if (mid.isBlank()) return
                    val author = synchronized(messages) { authors[mid] }
                    if (author == null || author != from) return // only the sender may recall
                    markRecalled(mid)
                }
            }
        } catch (_: Exception) {
            // Ignore malformed datagrams.
        }
    }

    private fun sendHello() {
        val json = JSONObject().put("p", PROTO).put("t", "hello").put("id", deviceId)
            .put("name", nickname).toString()
        sendRaw(json)
    }

    private fun sendBye() {
        val json = JSONObject().put("p", PROTO).put("t", "bye").put("id", deviceId).toString()
        sendRaw(json)
    }

    private fun sendRaw(payload: String) {
        val bytes = payload.toByteArray()
        val sock = socket ?: return
        val addrs = targets.ifEmpty { listOf(InetAddress.getByName("255.255.255.255")) }
        io.execute {
            for (addr in addrs) {
                try {
                    sock.send(DatagramPacket(bytes, bytes.size, addr, PORT))
                } catch (_: Exception) {
                    // Some targets may be unreachable / lack multicast support — best effort.
                }
            }
        }
    }

    private fun append(msg: LanMessage) {
        synchronized(messages) {
            messages.add(msg)
            if (messages.size > 300) authors.remove(messages.removeAt(0).mid)
        }
        notifyChanged()
    }

    private fun markRecalled(mid: String): Boolean {
        val changed = synchronized(messages) {
            val index = messages.indexOfFirst { it.mid == mid }
            if (index < 0 || messages[index].recalled) return@synchronized false
            messages[index] = messages[index].copy(recalled = true)
            true
        }
        if (changed) notifyChanged()
        return changed
    }

    /** @return true only the first time [mid] is seen (within a bounded de-dup window). */
    private fun remember(mid: String): Boolean = synchronized(seenIds) {
        if (!seenIds.add(mid)) return@synchronized false
        if (seenIds.size > 300) seenIds.remove(seenIds.first())
        true
    }

    private fun prunePeers() {
        val now = System.currentTimeMillis()
        var changed = false
        for (peer in peers.values) {
            if (now - peer.lastSeen > PEER_TIMEOUT) {
                peers.remove(peer.id)
                changed = true
            }
        }
        if (changed) notifyChanged()
    }

    /** Sending targets = the multicast group, the all-hosts broadcast, and the Wi-Fi subnet broadcast. */
    private fun buildTargets(context: Context): List<InetAddress> {
        val list = ArrayList<InetAddress>()
        runCatching { list.add(InetAddress.getByName(GROUP)) }
        runCatching { list.add(InetAddress.getByName("255.255.255.255")) }
        try {
            val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            val dhcp: DhcpInfo? = wifi?.dhcpInfo
            if (dhcp != null && dhcp.netmask != 0) {
                val broadcast = dhcp.ipAddress or dhcp.netmask.inv()
                list.add(intToInet(broadcast))
            }
        } catch (_: Exception) {
        }
        return list.distinctBy { it.hostAddress }
    }

    private fun intToInet(value: Int): InetAddress = InetAddress.getByAddress(
        byteArrayOf(
            (value and 0xff).toByte(),
            ((value shr 8) and 0xff).toByte(),
            ((value shr 16) and 0xff).toByte(),
            ((value shr 24) and 0xff).toByte(),
        )
    )

    private fun closeSocket() {
        val sock = socket
        // Closed on the io thread, after the sends already queued there, such as stop()'s bye.
        io.execute { try { sock?.close() } catch (_: Exception) {} }
        socket = null
        try { multicastLock?.release() } catch (_: Exception) {}
        multicastLock = null
    }

    private fun notifyChanged() {
        main.post {
            val copy = synchronized(listeners) { listeners.toList() }
            for (l in copy) {
                runCatching { l() }
            }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
