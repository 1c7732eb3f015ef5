/*
 * Talks to the API server over HttpURLConnection, using JSON parsed with org.json. Every public
 * method goes through request, which sends the headers, times the exchange and turns any failure
 * into an IOException carrying a message the UI can show. Calls block the calling thread, so
 * callers run them off the main thread. lastPingMs passes that timing on to the call network
 * state, and clientState is copied into each request. Both are volatile because they are written
 * and read on different threads.
 */
package online.ralvafen.deep.data

import online.ralvafen.deep.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

data class ConversationDto(val id: String, val title: String, val peerId: String)

data class MessageDto(val id: String, val mine: Boolean, val text: String?, val file: String?)

data class PeerDto(val online: Boolean, val lastSeenAt: String?, val typing: Boolean, val appVersion: String?, val clientState: String?)

/**
 * state is compared only with "active" on the client, incoming tells the callee from the caller,
 * and remoteCamera reports the peer's camera.
 */
data class CallDto(val id: String, val peerName: String, val video: Boolean, val incoming: Boolean, val state: String, val remoteCamera: Boolean)

/** The API server's client: each request carries the session token, app version and client state. */
class ApiClient(private val baseUrl: String, private val token: String) {
    /**
     * Written by the call manager ("call" or "foreground") and sent with every request.
     */
    @Volatile var clientState = "foreground"

    /**
     * The last round trip in milliseconds, or null after a request that could not reach the
     * server.
     */
    @Volatile var lastPingMs: Long? = null
        private set

    fun conversations(): List<ConversationDto> = JSONArray(request("GET", "/conversations")).objects().map {
        ConversationDto(it.getString("id"), it.getString("title"), it.getString("peerId"))
    }

    fun messages(conversationId: String): List<MessageDto> =
        JSONArray(request("GET", "/conversations/$conversationId/messages")).objects().map(::message)

    fun send(conversationId: String, text: String): MessageDto =
        message(JSONObject(request("POST", "/conversations/$conversationId/messages", text.toByteArray())))

    fun upload(conversationId: String, name: String, bytes: ByteArray): MessageDto =
        message(JSONObject(request("POST", "/conversations/$conversationId/uploads?name=${enc(name)}", bytes)))

    fun setTyping(conversationId: String, typing: Boolean) {
        request("POST", "/conversations/$conversationId/typing?on=$typing")
    }

    fun peer(conversationId: String): PeerDto = JSONObject(request("GET", "/conversations/$conversationId/peer")).run {
        PeerDto(getBoolean("online"), str("lastSeenAt"), getBoolean("typing"), str("appVersion"), str("clientState"))
    }

    /**
     * Expects the server to answer with a call object carrying an id.
     */
    fun placeCall(userId: String, video: Boolean): CallDto = call(request("POST", "/calls?to=${enc(userId)}&video=$video"))!!

    fun currentCall(): CallDto? = call(request("GET", "/calls/current"))

    /** [action] is accept, decline, hangup or camera?on=true|false. */
    fun callAction(callId: String, action: String): CallDto? = call(request("POST", "/calls/$callId/$action"))

    /**
     * An object without an id, such as an empty one, means there is no call, and this returns
     * null.
     */
    private fun call(json: String): CallDto? = JSONObject(json).takeIf { it.has("id") }?.run {
        CallDto(getString("id"), getString("peerName"), getBoolean("video"), getBoolean("incoming"), getString("state"), getBoolean("remoteCamera"))
    }

    private fun message(o: JSONObject) = MessageDto(o.getString("id"), o.getBoolean("mine"), o.str("text"), o.str("file"))

    private fun request(method: String, path: String, body: ByteArray? = null): String {
        val started = System.nanoTime()
        val ok: Boolean
        val text: String
        try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            connection.setRequestProperty("X-Client-State", clientState)
            // A POST always writes a body, which is empty when none is given.
            if (method == "POST") {
                connection.doOutput = true
                connection.outputStream.use { it.write(body ?: ByteArray(0)) }
            }
            // Only 2xx counts as success; the body of any other status is read from the error
            // stream.
            ok = connection.responseCode in 200..299
            text = (if (ok) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() }
        } catch (e: IOException) {
            // Any I/O failure clears the ping, so the network state turns to reconnecting, and is
            // rethrown with the client's own message around the cause.
            lastPingMs = null
            throw IOException("Нет сети", e)
        }
        // Covers connecting, sending and reading the whole body. For example, 230,000,000 ns
        // elapsed gives 230 ms.
        lastPingMs = (System.nanoTime() - started) / 1_000_000
        // An HTTP error still set the ping above, since the server did answer. The message comes
        // from the body's "error" field, or falls back to the client's generic server text.
        if (!ok) throw IOException(JSONObject(text).optString("error", "Ошибка сервера"))
        return text
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * org.json's isNull is also true for a missing key, so absent fields become null rather than
     * throwing.
     */
    private fun JSONObject.str(key: String) = if (isNull(key)) null else getString(key)
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
