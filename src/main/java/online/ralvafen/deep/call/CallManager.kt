/*
 * Keeps this client's view of one call in step with the server and drives this device's media for
 * it. User actions run through act on a background scope. Every server answer, from an action or
 * from the once-a-second poll, goes through the synchronized apply, which sets the current call,
 * the UI state and the client-state header, then starts or stops media. Media start once when a
 * call becomes Outgoing or Active, and stop when it goes Idle or Incoming, which also resets
 * CallMedia. Audio routing talks to AudioManager directly. Failed actions leave their message in
 * error until clearError.
 */
package online.ralvafen.deep.call

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.ralvafen.deep.data.ApiClient
import online.ralvafen.deep.data.CallDto
import org.webrtc.MediaStreamTrack
import org.webrtc.CameraVideoCapturer
import java.io.IOException
import kotlin.math.abs

/** The call as the server keeps it (see [poll]), with this device's media and audio routes. */
class CallManager(private val context: Context, private val api: ApiClient) {
    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later actions and the
     * mic meter can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val _state = MutableStateFlow<CallUiState>(CallUiState.Idle)
    val state: StateFlow<CallUiState> = _state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _callAudio = MutableStateFlow(CallAudioUiState())
    val callAudio: StateFlow<CallAudioUiState> = _callAudio
    /**
     * Starts as fromPing(0), four bars and not reconnecting, until the first poll reports a real
     * round trip.
     */
    private val _network = MutableStateFlow(CallNetworkUiState.fromPing(0))
    val network: StateFlow<CallNetworkUiState> = _network
    private val _media = MutableStateFlow(CallMedia())
    val media: StateFlow<CallMedia> = _media

    private var call: CallDto? = null
    /**
     * The id of the call this device declined or hung up; apply ignores any server answer that
     * still carries it.
     */
    private var endedCallId: String? = null
    private var audioTrack: MediaStreamTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var micJob: Job? = null

    /**
     * The server's answer is applied at once, so the UI shows Outgoing without waiting for the
     * next poll.
     */
    fun startOutgoingCall(userId: String, video: Boolean) = act { apply(api.placeCall(userId, video)) }

    /**
     * Does nothing when no call is known.
     */
    fun acceptIncoming() = act { call?.let { apply(api.callAction(it.id, "accept")) } }

    fun decline() = end("decline")

    fun hangup() = end("hangup")

    fun toggleMute() {
        val muted = !_media.value.muted
        _media.update { it.copy(muted = muted, micLevel = 0f) }
        // Muting disables the local audio track rather than disposing it, so unmuting only
        // re-enables it.
        audioTrack?.setEnabled(!muted)
    }

    fun toggleCamera() {
        val on = !_media.value.cameraOn
        // The capturer and local track are made only the first time the camera is turned on in a
        // call, facing the stored direction. Later toggles just enable or disable that track, and
        // stopMedia drops the capturer so the next call makes a new one.
        if (on && capturer == null) {
            capturer = CameraVideoCapturer(_media.value.frontCamera)
            _media.update { it.copy(localVideoTrack = WebRtcFactoryHolder.factory.createVideoTrack("local-video", capturer)) }
        }
        _media.update { it.copy(cameraOn = on) }
        _media.value.localVideoTrack?.setEnabled(on)
        // The server is told the new camera state in both directions, which is where the peer's
        // remoteCamera flag comes from.
        act { call?.let { api.callAction(it.id, "camera?on=$on") } }
    }

    fun switchCamera() {
        // The callback reports the new facing; storing it lets the local preview's mirroring
        // follow the camera.
        capturer?.switchCamera { front -> _media.update { it.copy(frontCamera = front) } }
    }

    fun clearError() = _error.update { null }

    /** Follows the server's call while the app runs; the round trips give the network state. */
    suspend fun poll() {
        while (true) {
            // apply is synchronized, so an answer from this poll cannot interleave with one from
            // an action running on the same scope.
            withContext(Dispatchers.IO) {
                try {
                    apply(api.currentCall())
                } catch (e: IOException) {
                    // The network state tells of it.
                }
            }
            // Runs after both success and IOException; a connection failure left lastPingMs null,
            // which shows as reconnecting.
            _network.value = CallNetworkUiState.fromPing(api.lastPingMs)
            // Each round is one request plus one second, so the state can lag the server by about
            // that long.
            delay(1000)
        }
    }

    fun refreshCallAudioDevices() {
        // Below Android 12 the lists stay at their defaults (Earpiece and Speaker out, Phone in).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // For example, earpiece, speaker and a Bluetooth headset give outputs [Earpiece, Speaker,
        // Bluetooth] and inputs [Phone, Headset]; devices of other types are dropped.
        val outputs = audioManager.availableCommunicationDevices.mapNotNull { outputRoute(it.type) }.distinct()
        _callAudio.update { audio ->
            audio.copy(outputs = outputs, inputs = (listOf(CallInputRoute.Phone) + outputs.map(::inputFor)).distinct())
        }
    }

    /** Routes the call to [route]; the input follows, as a communication device carries both. */
    fun setCallOutputRoute(route: CallOutputRoute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If no available device matches the route, nothing changes, not even the stored
            // route.
            val device = audioManager.availableCommunicationDevices.firstOrNull { outputRoute(it.type) == route } ?: return
            audioManager.setCommunicationDevice(device)
        } else {
            // Before Android 12 only the speakerphone can be switched, so Earpiece, Wired and
            // Bluetooth all just turn it off while the chosen route is still recorded.
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = route == CallOutputRoute.Speaker
        }
        _callAudio.update { it.copy(outputRoute = route, inputRoute = inputFor(route)) }
    }

    /**
     * Inputs are chosen through the output, because a communication device carries both
     * directions.
     */
    fun setCallInputRoute(source: CallInputRoute) = setCallOutputRoute(
        when (source) {
            CallInputRoute.Headset -> CallOutputRoute.Bluetooth
            CallInputRoute.Wired -> CallOutputRoute.Wired
            // Picking the phone microphone keeps the speaker if it is on, and otherwise falls back
            // to the earpiece.
            CallInputRoute.Phone ->
                if (_callAudio.value.outputRoute == CallOutputRoute.Speaker) CallOutputRoute.Speaker else CallOutputRoute.Earpiece
        },
    )

    /**
     * Returns null for every other device type, which is how mapNotNull and firstOrNull skip them.
     */
    private fun outputRoute(type: Int) = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallOutputRoute.Earpiece
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> CallOutputRoute.Speaker
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> CallOutputRoute.Wired
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> CallOutputRoute.Bluetooth
        else -> null
    }

    /**
     * Bluetooth maps to the headset mic and wired to the wired mic; the earpiece and the speaker
     * both use the phone's own microphone.
     */
    private fun inputFor(route: CallOutputRoute) = when (route) {
        CallOutputRoute.Bluetooth -> CallInputRoute.Headset
        CallOutputRoute.Wired -> CallInputRoute.Wired
        else -> CallInputRoute.Phone
    }

    /**
     * endedCallId is set before the request goes out, so a poll answered while the request is in
     * flight cannot bring the call back.
     */
    private fun end(action: String) = act {
        call?.let {
            endedCallId = it.id
            api.callAction(it.id, action)
        }
        apply(null)
    }

    /**
     * An IOException's message, such as the client's network or server error text, becomes error;
     * the work itself runs off the main thread.
     */
    private fun act(work: () -> Unit) {
        scope.launch {
            try {
                work()
            } catch (e: IOException) {
                _error.value = e.message
            }
        }
    }

    @Synchronized
    private fun apply(next: CallDto?) {
        // A poll that read the call before this device ended it must not bring it back.
        if (next != null && next.id == endedCallId) return
        call = next
        // The order matters: an "active" call is Active even if it was incoming. Any other state
        // is Incoming for the callee and Outgoing for the caller.
        val state = when {
            next == null -> CallUiState.Idle
            next.state == "active" -> CallUiState.Active(next.peerName, next.video)
            next.incoming -> CallUiState.Incoming(next.peerName, next.video)
            else -> CallUiState.Outgoing(next.peerName, next.video)
        }
        // Every later request sends this value in its client-state header.
        api.clientState = if (next == null) "foreground" else "call"
        // Media start only when no audio track exists, so repeated polls of the same Outgoing or
        // Active call do not restart them. next is non-null on that branch because Idle was ruled
        // out.
        if (state is CallUiState.Idle || state is CallUiState.Incoming) stopMedia() else if (audioTrack == null) startMedia(next!!.video)
        // The remote track is made the first time the call is Active and kept across polls;
        // remoteVideoOn simply follows the server's remoteCamera flag.
        _media.update {
            it.copy(
                remoteVideoOn = next?.remoteCamera == true,
                remoteVideoTrack = it.remoteVideoTrack
                    ?: if (state is CallUiState.Active) WebRtcFactoryHolder.factory.createVideoTrack("remote-video", null) else null,
            )
        }
        _state.value = state
    }

    private fun startMedia(video: Boolean) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        refreshCallAudioDevices()
        audioTrack = WebRtcFactoryHolder.factory.createAudioTrack("local-audio")
        // stopMedia reset cameraOn to false, so this toggle always turns the camera on for a video
        // call.
        if (video) toggleCamera()
        // The job is kept so that stopMedia can cancel the meter.
        micJob = scope.launch { measureMic() }
    }

    private fun stopMedia() {
        // No audio track means no media are running, so repeated Idle or Incoming answers do
        // nothing here.
        if (audioTrack == null) return
        micJob?.cancel()
        audioTrack?.dispose()
        audioTrack = null
        _media.value.localVideoTrack?.dispose()
        // A fresh CallMedia clears mute, camera, facing and both track references, so the next
        // call starts from the defaults.
        _media.value = CallMedia()
        capturer = null
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    @SuppressLint("MissingPermission")
    private suspend fun measureMic() {
        // Without microphone permission the meter never starts and the level stays 0.
        if (!CallPermissions.hasMic(context)) return
        // The platform's minimum is raised to 1024 bytes, which also replaces a negative error
        // code from getMinBufferSize. The size is in bytes and each 16-bit sample takes two of
        // them, so the ShortArray holds size / 2 samples.
        val size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(1024)
        val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        val buffer = ShortArray(size / 2)
        try {
            record.startRecording()
            while (true) {
                val read = record.read(buffer, 0, buffer.size)
                // The level is the loudest sample in the read divided by 32768, giving 0 to 1. For
                // example, a peak of 16384 gives 0.5. A failed or empty read gives 0.
                val level = if (read <= 0) 0f else (0 until read).maxOf { abs(buffer[it].toInt()) } / 32768f
                // While muted the level is left untouched, so it stays at the 0 that toggleMute
                // set.
                _media.update { if (it.muted) it else it.copy(micLevel = level) }
                // This gives about 20 readings per second. The delay is also where stopMedia's
                // cancel ends the loop, and the finally block then releases the recorder.
                delay(50)
            }
        } finally {
            record.release()
        }
    }
}
