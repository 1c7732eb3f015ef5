/*
 * Stores every argument of callOverlayContent in an object that can be called as (Composer, Int).
 * This lets the same overlay call be run again with a new composer and new flags. Invoking the
 * object changes none of the stored values and returns whatever callOverlayContent returns.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import online.ralvafen.deep.call.CallAudioUiState
import online.ralvafen.deep.call.CallNetworkUiState
import online.ralvafen.deep.call.CallUiState
import org.webrtc.VideoTrack

/**
 * The changed, changed1 and changed2 fields are passed on as separate Int arguments next to
 * changedFlags. This class never reads or changes them.
 */
class CallOverlayContent(
    val callState: CallUiState,
    val muted: Boolean,
    val callAudio: CallAudioUiState,
    val callNetwork: CallNetworkUiState,
    val micLevel: Float,
    val isCameraOn: Boolean,
    val localVideoTrack: VideoTrack?,
    val isRemoteVideoOn: Boolean,
    val remoteVideoTrack: VideoTrack?,
    val onToggleMute: () -> Unit,
    val onOpenAudioSettings: () -> Unit,
    val onHangup: () -> Unit,
    val onToggleCamera: () -> Unit,
    val onSwitchCamera: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onAccept: () -> Unit,
    val onDecline: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed by position. The eight callbacks all have the type () -> Unit, so
     * putting two of them in the wrong order would still compile and wire the wrong actions.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        callOverlayContent(callState, muted, callAudio, callNetwork, micLevel, isCameraOn, localVideoTrack, isRemoteVideoOn, remoteVideoTrack, onToggleMute, onOpenAudioSettings, onHangup, onToggleCamera, onSwitchCamera, onOpenSettings, onAccept, onDecline, modifier, changed, changed1, changed2, composer, changedFlags)
}
