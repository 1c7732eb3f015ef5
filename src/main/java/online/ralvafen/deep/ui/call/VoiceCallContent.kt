package online.ralvafen.deep.ui.call

import androidx.compose.runtime.Composer
import online.ralvafen.deep.call.CallAudioUiState
import online.ralvafen.deep.call.CallNetworkUiState

/**
 * Narrower than VideoCallContent: no video tracks, camera-on state, switch-camera or settings
 * callbacks.
 */
class VoiceCallContent(
    val title: String,
    val subtitle: String,
    val isVideoCall: Boolean,
    val muted: Boolean,
    val callAudio: CallAudioUiState,
    val callNetwork: CallNetworkUiState,
    val micLevel: Float,
    val onToggleMute: () -> Unit,
    val onOpenAudioSettings: () -> Unit,
    val onHangup: () -> Unit,
    val onToggleCamera: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * All fields, the composer and changedFlags are forwarded unchanged to voiceCallContent.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        voiceCallContent(title, subtitle, isVideoCall, muted, callAudio, callNetwork, micLevel, onToggleMute, onOpenAudioSettings, onHangup, onToggleCamera, changed, changed1, composer, changedFlags)
}
