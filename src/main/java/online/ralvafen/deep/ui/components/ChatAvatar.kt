/*
 * Shared visual pieces for the chat screens. They are a round avatar that shows an image or a
 * coloured initial with an optional online dot, a modifier that fades content in once, and a
 * three-dot pulsing indicator. The avatar derives its letter and dot sizes from its size argument,
 * so it scales as a whole.
 */
package online.ralvafen.deep.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepBg

/**
 * Four fallback background colours, one of which is picked by the name's hash.
 */
private val avatarColors = listOf(0xFF5B7CFA, 0xFF3FB27F, 0xFFE0884A, 0xFFB05CE6).map { Color(it) }

/** The image, or the name's initial on a colour picked by the name; a green dot while online. */
@Composable
fun ChatAvatar(name: String, image: ImageBitmap?, size: Dp, isOnline: Boolean) {
    Box(Modifier.size(size)) {
        val circle = Modifier.fillMaxSize().clip(CircleShape)
        if (image != null) {
            Image(image, contentDescription = null, modifier = circle, contentScale = ContentScale.Crop)
        } else {
            // floorMod keeps the index in 0..3 even for a negative hash; for example, a hash of -5
            // gives 3. The same name therefore always gets the same colour.
            Box(circle.background(avatarColors[Math.floorMod(name.hashCode(), avatarColors.size)]), contentAlignment = Alignment.Center) {
                // The letter is 42 % of the avatar size, so 48 dp gives about 20 sp.
                Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.42f).sp)
            }
        }
        if (isOnline) {
            // The dot is 28 % of the size, so 48 dp gives about 13.4 dp. Its border uses the
            // background colour to set it apart from the avatar.
            Box(
                Modifier.align(Alignment.BottomEnd).size(size * 0.28f).clip(CircleShape)
                    .background(Color(0xFF3FD07F)).border(2.dp, deepBg, CircleShape),
            )
        }
    }
}

fun Modifier.deepAppear(): Modifier = composed {
    // Remembered, so recompositions keep the current alpha and the 220 ms fade runs only once
    // after the modifier enters composition.
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(220)) }
    graphicsLayer { this.alpha = alpha.value }
}

@Composable
fun TypingBubbleIndicator(visible: Boolean) {
    AnimatedVisibility(visible) {
        // Alpha swings between 0.3 and 1 over 450 ms each way and keeps repeating while the
        // indicator is visible.
        val alpha by rememberInfiniteTransition(label = "typing")
            .animateFloat(0.3f, 1f, infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "dots")
        Row(Modifier.graphicsLayer { this.alpha = alpha }, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            repeat(3) { Box(Modifier.size(5.dp).background(deepAccent, CircleShape)) }
        }
    }
}
