// Stands in for the delivery socket.io server that api/Socket.kt talks to: it takes "send_user_info"
// and "move" (keeping each driver's last position), sends "ping1" after send_user_info and then every
// [pingEveryMs], and counts the "pong1" answers. Built on netty-socketio.
package stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.netty.channel.ChannelFuture
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SocketServer(private val pingEveryMs: Long = 5000) {

    class Position(val lat: String?, val long: String?)

    /** Driver id -> last position sent with "move". */
    val positions = ConcurrentHashMap<String, Position>()
    /** Session id -> user id, for the clients that sent "send_user_info". */
    val users = ConcurrentHashMap<UUID, String>()
    val pongs = AtomicInteger()
    var port = 0
        private set
    private var server: SocketIOServer? = null
    private var timer: ScheduledExecutorService? = null
    private val gson = Gson()

    val connections: Collection<SocketIOClient> get() = server?.allClients ?: listOf()

    fun start(port: Int = 0): Int {
        val s = SocketIOServer(Configuration().apply {
            hostname = "127.0.0.1"
            this.port = port
        })
        s.addEventListener("send_user_info", Any::class.java) { client, data, _ ->
            val userId = field(data, "user_id") ?: return@addEventListener
            users[client.sessionId] = userId
            client.sendEvent("ping1")
        }
        s.addEventListener("move", Any::class.java) { _, data, _ ->
            val driver = field(data, "driver_id") ?: return@addEventListener
            positions[driver] = Position(field(data, "lat"), field(data, "long"))
        }
        s.addEventListener("pong1", Any::class.java) { _, _, _ -> pongs.incrementAndGet() }
        s.addDisconnectListener { users.remove(it.sessionId) }
        val bound = s.startAsync().syncUninterruptibly() as ChannelFuture
        server = s
        this.port = (bound.channel().localAddress() as InetSocketAddress).port
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "socket-ping1").apply { isDaemon = true } }.apply {
            scheduleAtFixedRate({ users.keys.forEach { s.getClient(it)?.sendEvent("ping1") } }, pingEveryMs, pingEveryMs, TimeUnit.MILLISECONDS)
        }
        return this.port
    }

    fun stop() {
        timer?.shutdownNow()
        timer = null
        server?.stop()
        server = null
        users.clear()
    }

    /** Drops every connected client, as a server restart would. */
    fun disconnectAll() {
        connections.forEach { it.disconnect() }
    }

    /** Reads [name] from an event argument that is a JSON string (as the app sends it) or an object. */
    private fun field(data: Any?, name: String): String? = try {
        val json = if (data is String) data else gson.toJson(data)
        JsonParser().parse(json).asJsonObject.get(name)?.takeIf { !it.isJsonNull }?.asString
    } catch (e: Exception) {
        null
    }
}
