/*
 * Draws call-quality indicators for a call screen: a network status block and a microphone level
 * icon. CallNetworkStatus reads a CallNetworkUiState and shows its optional status text above a
 * row holding the signal bars and the ping. It picks the bar color from the reconnecting flag and
 * the bar count, and SignalBars renders four fixed-height bars, lighting the first `bars` of them.
 * MicLevelIcon turns an input level into an animated fill fraction and lays a clipped, tinted copy
 * of the icon over a track-colored one. The `light` flag switches label and track colors to
 * translucent white.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.call.CallNetworkUiState
import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepMuted

@Composable
fun CallNetworkStatus(
    state: CallNetworkUiState,
    modifier: Modifier = Modifier,
    light: Boolean = false,
) {
    val labelColor = if (light) Color.White.copy(alpha = 0.85f) else deepMuted
    val bars = state.bars
    // Bars use the accent color only when not reconnecting and bars is at least 2, so bars = 1 or
    // an ongoing reconnect both switch to the warning color.
    val barsColor = if (!state.reconnecting && bars > 1) deepAccent else Color(0xFFFF6B6B)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val status = state.statusText
        // Null, empty or whitespace-only status text adds no line, leaving the column with only
        // the bar row.
        if (!status.isNullOrBlank()) {
            Text(
                text = status,
                color = Color(0xFFFFB347),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SignalBars(bars = bars, color = barsColor)
            // The ping label is left out when pingMs is null; a value of 42 renders as "42 ms".
            state.pingMs?.let { ping ->
                Text(
                    text = "$ping ms",
                    color = labelColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun SignalBars(bars: Int, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        val heights: List<Dp> = listOf(6.dp, 9.dp, 12.dp, 15.dp)
        heights.forEachIndexed { index, height ->
            val active = index < bars.coerceIn(0, 4)
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(height)
                    .padding(bottom = 0.dp),
            ) {
                Surface(
                    modifier = Modifier
                        .width(4.dp)
                        .height(height),
                    shape = RoundedCornerShape(2.dp),
                    color = if (active) color else color.copy(alpha = 0.22f),
                ) {}
            }
        }
    }
}

/**
 * Mic icon that fills from the bottom while speaking.
 * `muted` draws a flat muted icon with no fill.
 */
@Composable
fun MicLevelIcon(
    icon: ImageVector,
    level: Float,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    light: Boolean = false,
    iconSize: Dp = 24.dp,
) {
    // Boost the low input level before mapping it to the fill fraction.
    val boosted = if (muted) 0f else (level * 16f).coerceIn(0f, 1f)
    // A short 60 ms tween smooths frame-to-frame jitter in the level while still tracking speech
    // closely. When muted, the target becomes 0, so the fill animates down.
    val animated by animateFloatAsState(
        targetValue = boosted,
        animationSpec = tween(durationMillis = 60),
        label = "micFill",
    )
    val trackColor = when {
        muted -> if (light) Color.White.copy(alpha = 0.55f) else deepMuted
        light -> Color.White.copy(alpha = 0.7f)
        else -> deepMuted.copy(alpha = 0.7f)
    }
    val fillColor = Color(0xFF5CE696)
    Box(
        modifier = modifier.size(iconSize),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = trackColor,
        )
        // The fill layer is skipped when muted or when the fraction is at most 0.02, so
        // near-silence shows only the track-colored icon.
        if (!muted && animated > 0.02f) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .graphicsLayer {
                        // The layer's shape clips drawing only when clip is true; without it the
                        // whole icon would be drawn in the fill color.
                        clip = true
                        shape = BottomFractionShape(animated)
                    },
                tint = fillColor,
            )
        }
    }
}
