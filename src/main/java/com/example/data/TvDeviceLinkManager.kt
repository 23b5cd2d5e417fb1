/*
 * Runs a small socket-based HTTP server on the TV that lets a phone pair with a six-digit code and
 * then send remote-control commands. startTvServer binds the socket, publishes host state with a
 * fresh code and starts an accept thread that gives each connection its own thread. On that thread
 * handleClient parses the request by hand and route picks the reply. The host state flow, the
 * single session token and the command channel are shared by those threads and the UI, and
 * stopTvServer closes the socket, which ends the accept loop.
 */
package com.example.data

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.json.JSONObject

/**
 * The TV side of the phone link: a small HTTP/1.1 + JSON server on the port setting `tv_link_port`
 * of "swapnoflix_prefs" (default 8765), bound to all interfaces so a phone on the same network
 * reaches it.
 *
 * - `POST /pair {"code":"123456","clientName":"Pixel"}` → `{"token":"…"}` (403 on a wrong code)
 * - `POST /command {"token":"…","action":"…","value":"…","extra":"…","payload":"…"}` → `{"ok":true}`
 *   (401 without a valid token); the command is delivered on [incomingCommands].
 * - `GET /status` → `{"isPaired":…,"pairedClientName":…,"ipAddress":…,"port":…}`
 *
 * Query parameters are read like JSON fields, so `GET /pair?code=…` (the link in the QR code) works too.
 */
object TvDeviceLinkManager {
    private const val TAG = "TvDeviceLinkManager"
    const val DEFAULT_PORT = 8765

    /**
     * Snapshot for the TV screen; /status sends only the first four fields, so pairingCode and
     * isRunning never leave the device.
     */
    data class TvHostInfo(
        val isPaired: Boolean = false,
        val pairedClientName: String = "",
        val ipAddress: String = "",
        val port: Int = 0,
        val pairingCode: String = "",
        val isRunning: Boolean = false
    )

    /**
     * route trims and uppercases action before delivery; payload is null when the field is absent
     * or JSON null, while value and extra fall back to empty strings.
     */
    data class TvRemoteCommand(
        val action: String,
        val value: String = "",
        val extra: String = "",
        val payload: String? = null
    )

    private val _tvHostState = MutableStateFlow(TvHostInfo())
    val tvHostState: StateFlow<TvHostInfo> = _tvHostState.asStateFlow()

    // Buffered, so commands that arrive before the shell collects are kept.
    private val commandChannel = Channel<TvRemoteCommand>(64, BufferOverflow.DROP_OLDEST)
    /**
     * With receiveAsFlow each command reaches one collector only; trySend never blocks a client
     * thread, and a 65th pending command pushes out the oldest.
     */
    val incomingCommands: Flow<TvRemoteCommand> = commandChannel.receiveAsFlow()

    /**
     * Draws the pairing-code digits.
     */
    private val random = SecureRandom()
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var sessionToken: String? = null

    /** Starts the server; does nothing when it is already running. */
    @Synchronized
    fun startTvServer(context: Context) {
        // Restarting needs stopTvServer first; a second call keeps the old socket and code.
        if (serverSocket != null) return
        val prefs = context.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
        // Falls back when the port was stored as text, so "9000" gives 9000 and an unparsable
        // value gives 8765.
        val port = try {
            prefs.getInt("tv_link_port", DEFAULT_PORT)
        } catch (e: ClassCastException) {
            prefs.getString("tv_link_port", null)?.trim()?.toIntOrNull() ?: DEFAULT_PORT
        }
        val socket = ServerSocket()
        socket.reuseAddress = true
        // If the port is taken, bind throws to the caller before serverSocket is set, so a later
        // call tries again.
        socket.bind(InetSocketAddress("0.0.0.0", port))
        serverSocket = socket
        // Any phone paired before must pair again after a restart.
        sessionToken = null
        // Six digits drawn one at a time, so a code may start with zeros, such as "042917"; port
        // comes from the bound socket, so a setting of 0 shows the port the system chose.
        _tvHostState.value = TvHostInfo(
            ipAddress = localIpAddress(),
            port = socket.localPort,
            pairingCode = (0 until 6).joinToString("") { random.nextInt(10).toString() },
            isRunning = true
        )
        Log.i(TAG, "TV link server on port ${socket.localPort}")
        // Closing the socket in stopTvServer makes accept throw, which ends this loop.
        thread(isDaemon = true, name = "tv-link-accept") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                // One thread per connection, so a slow phone does not hold up the others.
                thread(isDaemon = true, name = "tv-link-client") { handleClient(client) }
            }
        }
    }

    /** Stops the server and forgets the pairing; a later [startTvServer] starts afresh. */
    @Synchronized
    fun stopTvServer() {
        try { serverSocket?.close() } catch (e: Exception) {}
        serverSocket = null
        sessionToken = null
        _tvHostState.value = TvHostInfo()
    }

    private fun handleClient(client: Socket) {
        // The socket is closed after one response, matching the Connection: close header.
        client.use { socket ->
            try {
                // A client that stalls for 10 seconds hits the catch below and gets no reply.
                socket.soTimeout = 10_000
                val input = BufferedInputStream(socket.getInputStream())
                val requestLine = readLine(input) ?: return
                val parts = requestLine.split(" ")
                // A malformed request line closes the connection without a response.
                if (parts.size < 2) return
                val method = parts[0].uppercase()
                var contentLength = 0
                while (true) {
                    val header = readLine(input) ?: break
                    if (header.isEmpty()) break
                    // Only Content-Length is read; a body sent without it is treated as empty.
                    if (header.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) {
                        contentLength = header.substringAfter(':').trim().toIntOrNull() ?: 0
                    }
                }
                val body = ByteArray(contentLength)
                var read = 0
                // read may return fewer bytes than asked, so this loops; on early end of stream
                // only the bytes received are decoded.
                while (read < contentLength) {
                    val n = input.read(body, read, contentLength - read)
                    if (n < 0) break
                    read += n
                }
                val (status, json) = route(method, parts[1], String(body, 0, read, Charsets.UTF_8))
                val bytes = json.toString().toByteArray(Charsets.UTF_8)
                // route only returns these statuses, so "Error" is a fallback.
                val reason = when (status) { 200 -> "OK"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"; else -> "Error" }
                val out = socket.getOutputStream()
                // Content-Length counts encoded bytes, not characters.
                out.write(("HTTP/1.1 $status $reason\r\nContent-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
                out.write(bytes)
                out.flush()
            } catch (e: Exception) {
                Log.w(TAG, "Link request failed: ${e.message}")
            }
        }
    }

    /**
     * Query parameters go in first and body fields then overwrite them, so ?code=1 with body
     * {"code":"2"} checks "2".
     */
    private fun route(method: String, target: String, body: String): Pair<Int, JSONObject> {
        val path = target.substringBefore('?')
        val params = JSONObject()
        if (target.contains('?')) {
            target.substringAfter('?').split('&').filter { it.isNotEmpty() }.forEach {
                // A parameter without '=' is stored with an empty value.
                params.put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
            }
        }
        if (body.isNotBlank()) {
            // A body that is not JSON gets 400 on every path.
            val json = try { JSONObject(body) } catch (e: Exception) { return 400 to error("body is not JSON") }
            json.keys().forEach { params.put(it, json.get(it)) }
        }
        return when (path) {
            "/status" -> {
                val state = _tvHostState.value
                200 to JSONObject().put("isPaired", state.isPaired).put("pairedClientName", state.pairedClientName)
                    .put("ipAddress", state.ipAddress).put("port", state.port)
            }
            "/pair" -> {
                val state = _tvHostState.value
                // After stopTvServer the state holds no code, so pairing is refused until the
                // server starts again.
                if (state.pairingCode.isEmpty() || params.optString("code") != state.pairingCode) {
                    403 to error("wrong pairing code")
                } else {
                    val token = UUID.randomUUID().toString()
                    // The new token replaces the old one, so a phone paired earlier now gets 401.
                    sessionToken = token
                    // The code is kept, so another phone can pair with it and take over.
                    _tvHostState.value = state.copy(isPaired = true, pairedClientName = params.optString("clientName"))
                    200 to JSONObject().put("token", token)
                }
            }
            "/command" -> {
                val action = params.optString("action").trim().uppercase()
                when {
                    // /pair and /status accept any method; checks run in this order, method, then
                    // token, then action.
                    method != "POST" && method != "GET" -> 400 to error("use POST")
                    // A missing token reads as an empty string and never equals a UUID.
                    sessionToken == null || params.optString("token") != sessionToken -> 401 to error("not paired")
                    action.isEmpty() -> 400 to error("action is required")
                    else -> {
                        commandChannel.trySend(
                            TvRemoteCommand(
                                action = action,
                                value = params.optString("value"),
                                extra = params.optString("extra"),
                                payload = if (params.has("payload") && !params.isNull("payload")) params.optString("payload") else null
                            )
                        )
                        // Echoes the normalized action, so " play " comes back as "PLAY".
                        200 to JSONObject().put("ok", true).put("action", action)
                    }
                }
            }
            else -> 404 to error("unknown path $path")
        }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    /**
     * Reads byte by byte so the body bytes after the headers stay in the stream for the body loop;
     * a trailing CR is dropped, and end of stream returns any partial line or null.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buffer.size() == 0) null else buffer.toString("UTF-8")
            if (b == '\n'.code) return buffer.toString("UTF-8").trimEnd('\r')
            buffer.write(b)
        }
    }

    private fun localIpAddress(): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
    } catch (e: Exception) {
        "127.0.0.1"
    }
}
