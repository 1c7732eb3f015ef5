/*
 * Holds the arguments of videoCallContent and repeats that call whenever it is invoked with a
 * composer and flags. It has title, subtitle and isVideoCall, which CallOverlayContent lacks, and
 * it has no accept or decline callbacks and no modifier.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.runtime.Composer
import online.ralvafen.deep.call.CallAudioUiState
import online.ralvafen.deep.call.CallNetworkUiState
import org.webrtc.VideoTrack

/**
 * The fields follow videoCallContent's parameter order, and changed and changed1 are passed
 * through unchanged.
 */
class VideoCallContent(
    val title: String,
    val subtitle: String,
    val isVideoCall: Boolean,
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
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed by position, and the six callbacks all have the type () -> Unit. A
     * wrong order would still compile.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        videoCallContent(title, subtitle, isVideoCall, muted, callAudio, callNetwork, micLevel, isCameraOn, localVideoTrack, isRemoteVideoOn, remoteVideoTrack, onToggleMute, onOpenAudioSettings, onHangup, onToggleCamera, onSwitchCamera, onOpenSettings, changed, changed1, composer, changedFlags)
}
