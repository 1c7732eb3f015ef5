/*
 * Draws the full-screen call overlay: an incoming screen with decline and accept buttons, or the
 * ongoing voice or video screen for outgoing and active calls. The internal content functions take
 * a Composer and change flags and run their composable body through render, so they can be invoked
 * directly from a plain function call. The header, the dock and the chips are shared by every
 * screen. Camera-toggle placement and preview mirroring come from LocalCallOverlayFlags rather
 * than from parameters.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.call.CallAudioUiState
import online.ralvafen.deep.call.CallNetworkUiState
import online.ralvafen.deep.call.CallOutputRoute
import online.ralvafen.deep.call.CallUiState
import online.ralvafen.deep.ui.components.ChatAvatar
import online.ralvafen.deep.ui.theme.deepBg
import org.webrtc.VideoTrack

/** From the screen around the overlay: the separate camera toggle (narrow screens) and the front camera. */
internal class CallOverlayFlags(val showCameraToggle: Boolean, val frontCamera: Boolean)

/**
 * Used when no screen provides flags: the camera chips sit in the quick row and the local preview
 * is mirrored.
 */
internal val LocalCallOverlayFlags = compositionLocalOf { CallOverlayFlags(showCameraToggle = false, frontCamera = true) }

private val hangupRed = Color(0xFFE5484D)

@Suppress("UNCHECKED_CAST")
private fun render(composer: Composer, changedFlags: Int, content: @Composable () -> Unit): Any? =
    (content as (Composer, Int) -> Unit).invoke(composer, changedFlags)

internal fun callOverlayContent(
    callState: CallUiState, muted: Boolean, callAudio: CallAudioUiState, callNetwork: CallNetworkUiState, micLevel: Float,
    isCameraOn: Boolean, localVideoTrack: VideoTrack?, isRemoteVideoOn: Boolean, remoteVideoTrack: VideoTrack?,
    onToggleMute: () -> Unit, onOpenAudioSettings: () -> Unit, onHangup: () -> Unit, onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit, onOpenSettings: () -> Unit, onAccept: () -> Unit, onDecline: () -> Unit, modifier: Modifier,
    changed: Int, changed1: Int, changed2: Int, composer: Composer, changedFlags: Int,
): Any? = render(composer, changedFlags) {
    // Chooses the layout by the call's own video flag, not by camera state, so a voice call never
    // shows video views even if a camera is on.
    val ongoing: @Composable (String, String, Boolean) -> Unit = { title, subtitle, video ->
        if (video) {
            VideoCallContent(
                title, subtitle, true, muted, callAudio, callNetwork, micLevel, isCameraOn, localVideoTrack, isRemoteVideoOn,
                remoteVideoTrack, onToggleMute, onOpenAudioSettings, onHangup, onToggleCamera, onSwitchCamera, onOpenSettings, 0, 0,
            ).invoke(currentComposer, 0)
        } else {
            VoiceCallContent(
                title, subtitle, false, muted, callAudio, callNetwork, micLevel, onToggleMute, onOpenAudioSettings, onHangup,
                onToggleCamera, 0, 0,
            ).invoke(currentComposer, 0)
        }
    }
    // The pointer input keeps taps from reaching the chat under the overlay.
    Box(modifier.fillMaxSize().background(deepBg).pointerInput(Unit) {}) {
        when (callState) {
            // Idle leaves the empty, tap-blocking background; in practice the navigation host does
            // not show the overlay then.
            CallUiState.Idle -> Unit
            is CallUiState.Incoming -> CallHeader(callState.peerName, if (callState.video) "Входящий видеозвонок" else "Входящий звонок", null) {
                Row(Modifier.padding(bottom = 48.dp), horizontalArrangement = Arrangement.spacedBy(64.dp)) {
                    ChipShell("Отклонить", hangupRed, onDecline) { Icon(Icons.Filled.CallEnd, null, tint = Color.White) }
                    ChipShell("Принять", Color(0xFF3FB27F), onAccept) { Icon(Icons.Filled.Call, null, tint = Color.White) }
                }
            }
            is CallUiState.Outgoing -> ongoing(callState.peerName, "Вызов…", callState.video)
            is CallUiState.Active -> ongoing(callState.peerName, "Идёт разговор", callState.video)
        }
    }
}

internal fun voiceCallContent(
    title: String, subtitle: String, isVideoCall: Boolean, muted: Boolean, callAudio: CallAudioUiState,
    callNetwork: CallNetworkUiState, micLevel: Float, onToggleMute: () -> Unit, onOpenAudioSettings: () -> Unit,
    onHangup: () -> Unit, onToggleCamera: () -> Unit, changed: Int, changed1: Int, composer: Composer, changedFlags: Int,
): Any? = render(composer, changedFlags) {
    CallHeader(title, subtitle, callNetwork) {
        // A voice call gets a camera chip that always looks off and no switch-camera chip, since
        // onSwitchCamera is null.
        CallDock(muted, callAudio, micLevel, onToggleMute, onOpenAudioSettings, onHangup, false, onToggleCamera, null)
    }
}

internal fun videoCallContent(
    title: String, subtitle: String, isVideoCall: Boolean, muted: Boolean, callAudio: CallAudioUiState,
    callNetwork: CallNetworkUiState, micLevel: Float, isCameraOn: Boolean, localVideoTrack: VideoTrack?, isRemoteVideoOn: Boolean,
    remoteVideoTrack: VideoTrack?, onToggleMute: () -> Unit, onOpenAudioSettings: () -> Unit, onHangup: () -> Unit,
    onToggleCamera: () -> Unit, onSwitchCamera: () -> Unit, onOpenSettings: () -> Unit, changed: Int, changed1: Int,
    composer: Composer, changedFlags: Int,
): Any? = render(composer, changedFlags) {
    Box(Modifier.fillMaxSize()) {
        // The remote video sits under everything else in the Box; while it is shown, the header
        // hides the avatar.
        if (isRemoteVideoOn) WebRtcVideoView(remoteVideoTrack, mirror = false, modifier = Modifier.fillMaxSize())
        CallHeader(title, subtitle, callNetwork, showAvatar = !isRemoteVideoOn) {
            CallDock(muted, callAudio, micLevel, onToggleMute, onOpenAudioSettings, onHangup, isCameraOn, onToggleCamera, onSwitchCamera)
        }
        // The local preview appears only while the camera is on, as a 96 by 144 dp rounded tile in
        // the top-right corner below the status bar.
        if (isCameraOn) {
            WebRtcVideoView(
                localVideoTrack,
                mirror = LocalCallOverlayFlags.current.frontCamera,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).size(96.dp, 144.dp).clip(RoundedCornerShape(12.dp)),
            )
        }
        // Drawn last, so it stays above the remote video in the top-left corner.
        IconButton(onClick = onOpenSettings, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()) {
            Icon(Icons.Filled.Settings, contentDescription = "Настройки", tint = Color.White)
        }
    }
}

@Composable
private fun CallHeader(title: String, subtitle: String, network: CallNetworkUiState?, showAvatar: Boolean = true, bottom: @Composable ColumnScope.() -> Unit) {
    // The header fills the whole screen, and the weighted spacer pushes the bottom content down to
    // the screen's lower edge.
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (showAvatar) ChatAvatar(title, null, 96.dp, isOnline = false)
        Spacer(Modifier.height(16.dp))
        Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
        // The network status is drawn only when a state is passed in.
        if (network != null) CallNetworkStatus(network, Modifier.padding(top = 8.dp), light = true)
        Spacer(Modifier.weight(1f))
        bottom()
    }
}

/** The dock: camera chips (in the quick row unless the separate toggle is shown above it), mic, output, hang up. */
@Composable
private fun CallDock(
    muted: Boolean, callAudio: CallAudioUiState, micLevel: Float, onToggleMute: () -> Unit, onOpenAudioSettings: () -> Unit,
    onHangup: () -> Unit, isCameraOn: Boolean, onToggleCamera: () -> Unit, onSwitchCamera: (() -> Unit)?,
) {
    // The switch-camera chip appears only while the camera is on and a switch action exists.
    val cameraChips: @Composable () -> Unit = {
        CallControlChip(if (isCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, "Камера", isCameraOn, onToggleCamera)
        if (isCameraOn && onSwitchCamera != null) CallControlChip(Icons.Filled.Cameraswitch, "Сменить", false, onSwitchCamera)
    }
    val separate = LocalCallOverlayFlags.current.showCameraToggle
    Column(Modifier.navigationBarsPadding().padding(bottom = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // With the separate toggle, the camera chips get their own row above the quick row instead
        // of leading it.
        if (separate) Row(Modifier.padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) { cameraChips() }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (!separate) cameraChips()
            ongoingCallControls(muted, callAudio, micLevel, onToggleMute, onOpenAudioSettings, onHangup).invoke(this)
        }
    }
}

@Composable
private fun ChipShell(label: String, color: Color, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // Every chip is a 56 dp filled circle with its label below, and the whole column takes the
        // tap.
        Box(Modifier.size(56.dp).background(color, CircleShape), contentAlignment = Alignment.Center) { icon() }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 6.dp))
    }
}

/** A round call control; active ones are filled white. With a [level] the icon shows the microphone level. */
@Composable
internal fun CallControlChip(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit, level: Float? = null) {
    // An active chip is solid white with its icon drawn in deepBg; an inactive one is 16% white
    // with a white icon.
    ChipShell(label, if (active) Color.White else Color.White.copy(alpha = 0.16f), onClick) {
        // With a level the mic level icon replaces the plain icon; it is drawn light on the dark
        // inactive chip.
        if (level != null) MicLevelIcon(icon, level, light = !active)
        else Icon(icon, contentDescription = null, tint = if (active) deepBg else Color.White)
    }
}

@Composable
internal fun HangupChip(onHangup: () -> Unit) {
    // The same red as the decline button on the incoming screen.
    ChipShell("Завершить", hangupRed, onHangup) { Icon(Icons.Filled.CallEnd, contentDescription = null, tint = Color.White) }
}

/**
 * Every output route has an icon, so the when covers every case.
 */
internal fun audioOutputIcon(route: CallOutputRoute): ImageVector = when (route) {
    CallOutputRoute.Earpiece -> Icons.Filled.PhoneInTalk
    CallOutputRoute.Speaker -> Icons.Filled.VolumeUp
    CallOutputRoute.Wired -> Icons.Filled.Headset
    CallOutputRoute.Bluetooth -> Icons.Filled.Bluetooth
}
