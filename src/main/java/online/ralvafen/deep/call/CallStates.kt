/*
 * Holds the plain state types that the call manager publishes and the call UI reads, along with
 * permission checks and the one WebRTC factory the app shares. Every type here is an immutable
 * value, so state changes always happen by replacing a whole value in a StateFlow. The route enums
 * carry the labels that the audio settings sheet shows.
 */
package online.ralvafen.deep.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack

/**
 * Idle means no call, and the navigation host shows no overlay then. The other three cases carry
 * the peer's name and whether the call is a video call.
 */
sealed interface CallUiState {
    data object Idle : CallUiState
    data class Incoming(val peerName: String, val video: Boolean) : CallUiState
    data class Outgoing(val peerName: String, val video: Boolean) : CallUiState
    data class Active(val peerName: String, val video: Boolean) : CallUiState
}

data class CallNetworkUiState(val bars: Int, val reconnecting: Boolean, val statusText: String?, val pingMs: Long?) {
    companion object {
        /** Bars from the round trip of the last request; no round trip means the requests fail. */
        fun fromPing(pingMs: Long?) = if (pingMs == null) CallNetworkUiState(0, true, "Переподключение…", null)
        else CallNetworkUiState(4 - listOf(150, 300, 600).count { pingMs >= it }, false, null, pingMs)
    }
}

/** This device's side of the call: microphone, camera and the video tracks. */
data class CallMedia(
    val muted: Boolean = false,
    val micLevel: Float = 0f,
    val cameraOn: Boolean = false,
    val frontCamera: Boolean = true,
    val remoteVideoOn: Boolean = false,
    val localVideoTrack: VideoTrack? = null,
    val remoteVideoTrack: VideoTrack? = null,
)

enum class CallOutputRoute(val label: String) { Earpiece("Телефон"), Speaker("Динамик"), Wired("Наушники"), Bluetooth("Bluetooth") }

enum class CallInputRoute(val label: String) { Phone("Микрофон телефона"), Wired("Микрофон наушников"), Headset("Bluetooth-гарнитура") }

/**
 * Until the device lists are refreshed, the sheet offers only Earpiece and Speaker for output and
 * the phone microphone for input.
 */
data class CallAudioUiState(
    val outputRoute: CallOutputRoute = CallOutputRoute.Earpiece,
    val inputRoute: CallInputRoute = CallInputRoute.Phone,
    val outputs: List<CallOutputRoute> = listOf(CallOutputRoute.Earpiece, CallOutputRoute.Speaker),
    val inputs: List<CallInputRoute> = listOf(CallInputRoute.Phone),
) {
    val outputLabel: String get() = outputRoute.label
}

object CallPermissions {
    /**
     * The Bluetooth connect permission exists only from Android 12 (API 31) on, so it needs asking
     * for only there.
     */
    fun needsBluetoothConnect() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun hasBluetoothConnect(context: Context) = granted(context, Manifest.permission.BLUETOOTH_CONNECT)

    fun hasMic(context: Context) = granted(context, Manifest.permission.RECORD_AUDIO)

    fun hasCamera(context: Context) = granted(context, Manifest.permission.CAMERA)

    /**
     * Returns whichever of the microphone and camera permissions are not granted, in that order,
     * and an empty array when both are.
     */
    fun missingForVideo(context: Context): Array<String> =
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA).filterNot { granted(context, it) }.toTypedArray()

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Lazily creates a single EGL context and peer connection factory for the whole process, so every
 * track comes from the same factory.
 */
object WebRtcFactoryHolder {
    val eglBase: EglBase by lazy { EglBase.create() }
    val factory by lazy { PeerConnectionFactory() }
}
