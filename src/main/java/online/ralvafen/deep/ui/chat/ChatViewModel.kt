/*
 * Holds one conversation's UI state in a StateFlow and calls ApiClient on the IO dispatcher.
 * Sending, uploading and typing notices go through background, which turns an IOException into the
 * error field that the screen shows. poll runs a separate endless loop that replaces the message
 * list and peer presence about every 1.5 s. Recording keeps a MediaRecorder and its cache file
 * between startRecording and stopRecording, and stopRecording either uploads or deletes that file.
 */
package online.ralvafen.deep.ui.chat

import android.media.MediaRecorder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.ralvafen.deep.data.ApiClient
import online.ralvafen.deep.data.MessageDto
import java.io.File
import java.io.IOException

/**
 * Each update produces a new immutable snapshot. The peer fields are filled only by poll, and
 * error stays set until clearError.
 */
data class ChatUiState(
    val input: String = "",
    val messages: List<MessageDto> = emptyList(),
    val uploading: Boolean = false,
    val recording: Boolean = false,
    val error: String? = null,
    val peerOnline: Boolean = false,
    val peerLastSeenAt: String? = null,
    val peerTyping: Boolean = false,
    val peerAppVersion: String? = null,
    val peerClientState: String? = null,
)

class ChatViewModel(private val api: ApiClient, private val conversationId: String, private val cacheDir: File) : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state
    /**
     * recorder and recordingFile are set after a successful start and cleared together by
     * stopRecording.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null

    /**
     * A typing notice goes out only when the input changes between blank and non-blank. For
     * example, a to ab sends nothing, and ab to empty sends false; whitespace-only text counts as
     * blank.
     */
    fun onInputChange(text: String) {
        val typing = text.isNotBlank()
        val wasTyping = _state.value.input.isNotBlank()
        _state.update { it.copy(input = text) }
        if (typing != wasTyping) background { api.setTyping(conversationId, typing) }
    }

    /** Posts the input and clears the field; blank input sends nothing. */
    fun send() {
        val text = _state.value.input
        if (text.isBlank()) return
        // The field is cleared before the request so the user can keep typing. If the request
        // fails with an IOException, onError puts the untrimmed text back.
        _state.update { it.copy(input = "") }
        background(onError = { _state.update { it.copy(input = text) } }) {
            val message = api.send(conversationId, text.trim())
            // The reply is appended at once, so the message shows before the next poll replaces
            // the list.
            _state.update { it.copy(messages = it.messages + message) }
        }
    }

    @Suppress("DEPRECATION")
    fun startRecording() {
        // Named after the current time in milliseconds with a voice- prefix, in the cache
        // directory given to the constructor.
        val file = File(cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        try {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.path)
                prepare()
                start()
            }
            recordingFile = file
            _state.update { it.copy(recording = true) }
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            _state.update { it.copy(error = "Не удалось включить микрофон") }
        }
    }

    fun stopRecording(send: Boolean) {
        // Without an active recording this returns at once, so a second stop does nothing.
        val file = recordingFile ?: return
        // stop can throw, and runCatching swallows that so release and the state reset still
        // happen.
        recorder?.runCatching { stop() }
        recorder?.release()
        recorder = null
        recordingFile = null
        _state.update { it.copy(recording = false) }
        // A file that no longer exists is uploaded as zero bytes; when not sending, the file is
        // deleted instead.
        if (send) upload(file.name) { file.takeIf { it.exists() }?.readBytes() ?: ByteArray(0) }
        else file.delete()
    }

    /** Uploads a file; [uploading] is true until it ends, whatever the outcome. */
    fun upload(name: String, read: () -> ByteArray) {
        // uploading goes true at once and back to false in onEnd, whether the upload succeeded,
        // failed or was cancelled.
        _state.update { it.copy(uploading = true) }
        background(onEnd = { _state.update { it.copy(uploading = false) } }) {
            val message = api.upload(conversationId, name, read())
            _state.update { it.copy(messages = it.messages + message) }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    suspend fun poll() {
        while (true) {
            try {
                // Both requests run one after the other on the IO dispatcher. If either throws an
                // IOException, nothing is updated this round; other exceptions end the loop.
                val (messages, peer) = withContext(Dispatchers.IO) { api.messages(conversationId) to api.peer(conversationId) }
                _state.update {
                    it.copy(
                        messages = messages,
                        peerOnline = peer.online,
                        peerLastSeenAt = peer.lastSeenAt,
                        peerTyping = peer.typing,
                        peerAppVersion = peer.appVersion,
                        peerClientState = peer.clientState,
                    )
                }
            } catch (e: IOException) {
                // Tried again on the next round.
            }
            // The wait comes after every round, so with a fast server the list refreshes about
            // every 1.5 s.
            delay(1500)
        }
    }

    /**
     * Only IOException is caught. In that case onError runs first, then the exception message
     * becomes the error, which may be null and then shows nothing. onEnd runs in finally, so it
     * also runs on other exceptions and on cancellation.
     */
    private fun background(onError: () -> Unit = {}, onEnd: () -> Unit = {}, work: () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { work() }
            } catch (e: IOException) {
                onError()
                _state.update { it.copy(error = e.message) }
            } finally {
                onEnd()
            }
        }
    }
}
