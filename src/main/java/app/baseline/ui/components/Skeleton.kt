/*
 * Draws a loading placeholder whose sweep value comes from an infinite transition and is read in
 * the draw phase. Each frame paints a solid base fill, then a translucent gradient band centred at
 * that value, all clipped to the given shape.
 */
package app.baseline.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import app.baseline.ui.theme.QuizzieTheme

/**
 * A loading placeholder block that sweeps a gold-tinted shader across a
 * base [MaterialTheme.colorScheme.surfaceVariant] fill at a constant rate.
 */
@Composable
fun ShimmerBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
) {
    val baseColor = MaterialTheme.colorScheme.surfaceVariant
    val highlightColor = QuizzieTheme.colors.gold.copy(alpha = 0.18f)

    val transition = rememberInfiniteTransition(label = "shimmer")
    // Progress runs linearly from -0.4 to 1.4 over 1300 ms and then restarts. The range goes past
    // 0..1 so the band's peak starts and ends outside the box.
    val progress by transition.animateFloat(
        initialValue = -0.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300, easing = LinearEasing),
        ),
        label = "sweep",
    )

    Box(
        modifier = modifier
            .clip(shape)
            .drawBehind {
                // The opaque base goes down first so the translucent band blends over it.
                drawRect(color = baseColor)
                // The gradient spans bandCenter ± 0.45 × width. On a 100 px box at progress -0.4
                // it covers -85 to 5 px.
                val bandWidth = size.width * 0.45f
                val bandCenter = size.width * progress
                // The rect fills the whole box. The outer stops are transparent and the gradient
                // clamps past startX and endX, so only the band shows.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colorStops = arrayOf(
                            0f to baseColor.copy(alpha = 0f),
                            0.5f to highlightColor,
                            1f to baseColor.copy(alpha = 0f),
                        ),
                        startX = bandCenter - bandWidth,
                        endX = bandCenter + bandWidth,
                    ),
                )
            },
    )
}
