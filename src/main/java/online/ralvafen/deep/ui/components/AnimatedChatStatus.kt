/*
 * Shows a peer's chat status line as typing, online, or a last-seen text, animating between those
 * three cases. The inputs are collapsed into a private enum key, so AnimatedContent only
 * transitions when the case changes, not when the last-seen text alone changes.
 */
package online.ralvafen.deep.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepMuted
import online.ralvafen.deep.ui.util.PresenceFormatter

private enum class ChatStatusKey { Typing, Online, Offline }

@Composable
fun AnimatedChatStatus(
    peerOnline: Boolean,
    peerLastSeenAt: String?,
    peerTyping: Boolean,
    modifier: Modifier = Modifier,
) {
    // Computed on every recomposition, even while typing or online, so the offline branch reads
    // the current peerLastSeenAt.
    val offlineText = PresenceFormatter.chatStatus(false, peerLastSeenAt, false)
    // Typing takes priority over online, so peerTyping = true with peerOnline = false still gives
    // Typing.
    val key = when {
        peerTyping -> ChatStatusKey.Typing
        peerOnline -> ChatStatusKey.Online
        else -> ChatStatusKey.Offline
    }
    // New content fades in over 240 ms while rising from a third of its height below. Old content
    // fades out over 180 ms while moving up by a quarter of its height.
    AnimatedContent(
        targetState = key,
        transitionSpec = {
            (
                fadeIn(tween(240, easing = FastOutSlowInEasing)) +
                    slideInVertically(tween(240, easing = FastOutSlowInEasing)) { it / 3 }
            ) togetherWith (
                fadeOut(tween(180)) +
                    slideOutVertically { -it / 4 }
            )
        },
        label = "chatStatus",
        modifier = modifier,
    ) { state ->
        when (state) {
            ChatStatusKey.Typing -> Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "печатает",
                    style = MaterialTheme.typography.labelSmall,
                    color = deepAccent,
                )
                // Keeps a fixed gap between the label and the indicator.
                Spacer(Modifier.width(6.dp))
                TypingBubbleIndicator(visible = true)
            }
            ChatStatusKey.Online -> Text(
                text = "в сети",
                style = MaterialTheme.typography.labelSmall,
                color = deepAccent,
            )
            // Uses the muted color, unlike the accent used for typing and online.
            ChatStatusKey.Offline -> Text(
                text = offlineText,
                style = MaterialTheme.typography.labelSmall,
                color = deepMuted,
            )
        }
    }
}
