/*
 * Defines the app's fixed colours and a dark Material 3 scheme built from them. Screens inside
 * DeepTheme read these colours through the scheme, while the components also use the values
 * directly.
 */
package online.ralvafen.deep.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// deepAccent, deepBg and deepText are the colours of res/values (deep_accent, deep_bg, deep_text).
val deepAccent = Color(0xFF4F8CFF)
val deepBg = Color(0xFF0E1116)
val deepText = Color(0xFFECEFF4)
val deepMuted = Color(0xFF8A93A3)
val deepSurfaceHigh = Color(0xFF1E2530)
val deepTextSecondary = Color(0xFFB4BCC8)

@Composable
fun DeepTheme(content: @Composable () -> Unit) {
    // surface shares the background colour, so plain surfaces blend with the screen, while low
    // containers use deepSurfaceHigh.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = deepAccent,
            background = deepBg,
            surface = deepBg,
            surfaceContainerLow = deepSurfaceHigh,
            onBackground = deepText,
            onSurface = deepText,
            onSurfaceVariant = deepTextSecondary,
        ),
        content = content,
    )
}
