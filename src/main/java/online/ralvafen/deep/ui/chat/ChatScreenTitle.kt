/*
 * Builds the chat top bar title: an avatar, the chat name, and a status area beneath it. The
 * status area reads the shared ChatUiState each time it composes. Two flags control what appears.
 * showPresence enables the online dot, the animated status and, when showPeerTelemetry is also
 * set, the peer's app version and client state. Without presence, only a typing indicator can
 * appear.
 */
package online.ralvafen.deep.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.ui.components.AnimatedChatStatus
import online.ralvafen.deep.ui.components.ChatAvatar
import online.ralvafen.deep.ui.theme.deepMuted
import online.ralvafen.deep.ui.theme.deepText

@Composable
private fun ChatScreenTitle(
    title: String,
    showPresence: Boolean,
    state: State<ChatUiState>,
    showPeerTelemetry: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The online dot needs both presence enabled and the peer online; a null image is passed.
        ChatAvatar(title, null, 40.dp, isOnline = showPresence && state.value.peerOnline)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = title,
                color = deepText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Presence takes priority. If it is off, the typing indicator alone is shown while the
            // peer types, and otherwise nothing appears under the title.
            when {
                showPresence -> {
                    AnimatedChatStatus(
                        peerOnline = state.value.peerOnline,
                        peerLastSeenAt = state.value.peerLastSeenAt,
                        peerTyping = state.value.peerTyping,
                    )
                    // Shown only if the version is non-null and telemetry is enabled, prefixed
                    // with v, so 2.3 reads v2.3.
                    state.value.peerAppVersion
                        ?.takeIf { showPeerTelemetry }
                        ?.let { version ->
                            Text(
                                text = "v$version",
                                color = deepMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    // The client state text is shown as is, under the same two conditions as the
                    // version.
                    state.value.peerClientState
                        ?.takeIf { showPeerTelemetry }
                        ?.let { clientState ->
                            Text(
                                text = clientState,
                                color = deepMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                }
                // Online status and last-seen are withheld here, because presence is disabled, so
                // only the typing flag is passed as true.
                state.value.peerTyping -> AnimatedChatStatus(
                    peerOnline = false,
                    peerLastSeenAt = null,
                    peerTyping = true,
                )
            }
        }
    }
}

/**
 * Wraps the title in a slot lambda that captures the State object, so recomposition reads current
 * values.
 */
internal fun TopBarTitle(
    title: String,
    showPresence: Boolean,
    state: State<ChatUiState>,
    showPeerTelemetry: Boolean,
): @Composable () -> Unit = { ChatScreenTitle(title, showPresence, state, showPeerTelemetry) }
