/*
 * Shows either the chat list or one open chat, and lays the call screen over both whenever the
 * call manager's state is anything but Idle. Which chat is open lives only in this composable's
 * remembered state, so there is no back stack beyond that single step. The call manager is polled
 * for as long as this composable stays in composition. Most call actions come in as parameters
 * from the host, while hangup and decline go straight to the call manager.
 */
package online.ralvafen.deep

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import online.ralvafen.deep.call.CallUiState
import online.ralvafen.deep.data.ConversationDto
import online.ralvafen.deep.ui.call.CallOverlayFlags
import online.ralvafen.deep.ui.call.CallOverlayContent
import online.ralvafen.deep.ui.call.LocalCallOverlayFlags
import online.ralvafen.deep.ui.chat.ChatScreen
import online.ralvafen.deep.ui.chats.ChatsScreen
import online.ralvafen.deep.ui.chats.ChatsViewModel

@Composable
fun DeepNavHost(
    onStartOutgoingCall: (String, Boolean) -> Unit,
    onOpenCallAudioSettings: () -> Unit,
    onAcceptCall: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    showCallCameraToggle: Boolean,
) {
    val app = DeepApp.getInstance()
    val callManager = app.callManager
    val context = LocalContext.current
    val chats = viewModel { ChatsViewModel(app.api) }
    var openChat by remember { mutableStateOf<ConversationDto?>(null) }
    // Keyed on the manager, so the endless poll loop starts once, ends when this composable leaves
    // composition (cancellation lands on the loop's delay), and restarts only if a different
    // manager is passed.
    LaunchedEffect(callManager) { callManager.poll() }

    Box(Modifier.fillMaxSize()) {
        val chat = openChat
        if (chat == null) {
            // The tapped id must be in the list currently held by the view model, because first
            // throws when nothing matches; the lambda's second argument is ignored.
            ChatsScreen(chats) { id, _ -> openChat = chats.state.value.conversations.first { it.id == id } }
        } else {
            // Registered only while a chat is open, so back closes the chat instead of leaving the
            // activity.
            BackHandler { openChat = null }
            ChatScreen(chat, onBack = { openChat = null }, onStartCall = onStartOutgoingCall)
        }

        val callState by callManager.state.collectAsState()
        // Media state is collected only while a call exists; the overlay and its inputs vanish as
        // soon as the manager returns to Idle.
        if (callState !is CallUiState.Idle) {
            val media by callManager.media.collectAsState()
            // The flags reach the dock and the local preview through the composition local, so
            // they are not passed through every call content function.
            CompositionLocalProvider(LocalCallOverlayFlags provides CallOverlayFlags(showCallCameraToggle, media.frontCamera)) {
                // Opens the system details page for this app, built from a "package" Uri of the
                // app's own package name.
                val openAppSettings = {
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                }
                CallOverlayContent(
                    callState, media.muted, callManager.callAudio.collectAsState().value, callManager.network.collectAsState().value,
                    media.micLevel, media.cameraOn, media.localVideoTrack, media.remoteVideoOn, media.remoteVideoTrack,
                    onToggleMute, onOpenCallAudioSettings, callManager::hangup, onToggleCamera, onSwitchCamera, openAppSettings,
                    onAcceptCall, callManager::decline, Modifier, 0, 0, 0,
                ).invoke(currentComposer, 0)
            }
        }
    }
}
