/*
 * Clips drawing to a band along the bottom of the bounds, and the band's height is the given
 * fraction of the full height.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class BottomFractionShape(private val fraction: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Clamping to 0..1 means a fraction of 1.5 draws the whole rectangle, and a fraction of
        // -0.2 leaves a zero-height band at the bottom edge.
        val safeFraction = fraction.coerceIn(0f, 1f)
        // For a height of 200 and a fraction of 0.25, top is 150, so the band covers y from 150 to
        // 200.
        val top = size.height * (1f - safeFraction)
        return Outline.Rectangle(Rect(0f, top, size.width, size.height))
    }
}
