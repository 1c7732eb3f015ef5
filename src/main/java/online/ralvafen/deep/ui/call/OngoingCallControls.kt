package online.ralvafen.deep.ui.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.runtime.Composable
import online.ralvafen.deep.call.CallAudioUiState
import online.ralvafen.deep.call.CallInputRoute
import online.ralvafen.deep.call.CallOutputRoute

// Controls of the ongoing call dock: microphone, audio output and hang-up chips.
internal fun ongoingCallControls(
    muted: Boolean,
    callAudio: CallAudioUiState,
    micLevel: Float,
    onToggleMute: () -> Unit,
    onOpenAudioSettings: () -> Unit,
    onHangup: () -> Unit,
): @Composable RowScope.() -> Unit = {
    val muteIcon = if (muted) Icons.Default.MicOff else Icons.Default.Mic
    val muteLabel = if (muted) "Вкл." else if (callAudio.inputRoute == CallInputRoute.Headset) "BT мик" else "Мик"
    CallControlChip(muteIcon, muteLabel, muted, onToggleMute, level = if (muted) null else micLevel)
    val outputIcon = audioOutputIcon(callAudio.outputRoute)
    CallControlChip(outputIcon, callAudio.outputLabel, callAudio.outputRoute == CallOutputRoute.Speaker || callAudio.outputRoute == CallOutputRoute.Bluetooth, onOpenAudioSettings)
    HangupChip(onHangup)
}
