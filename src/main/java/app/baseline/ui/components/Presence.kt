package app.baseline.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import app.baseline.R
import app.baseline.ui.theme.QuizzieTheme
import kotlin.random.Random

/** The emoji for a frame skin key, or null for no or unknown frame. */
fun frameEmoji(key: String?): String? = when (key) {
    "frame_flame" -> "\uD83D\uDD25"
    "frame_crossed_swords" -> "\u2694\uFE0F"
    "frame_gemset" -> "\uD83D\uDC8E"
    "frame_laurel" -> "\uD83C\uDF3F"
    else -> null
}

/** The rank ring drawable for a frame skin key, or null for no or unknown frame. */
fun rankRing(key: String?): Int? = when (key) {
    "frame_flame" -> R.drawable.rank_ring_flame
    "frame_crossed_swords" -> R.drawable.rank_ring_crossed_swords
    "frame_gemset" -> R.drawable.rank_ring_gems
    "frame_laurel" -> R.drawable.rank_ring_laurel
    else -> null
}

/**
 * The bundled medallion drawable for an achievement id, or null when the
 * achievement has no dedicated artwork.
 */
fun achievementMedallion(key: String): Int? = when (key) {
    "first_round" -> R.drawable.medallion_hatching_egg
    "correct_1" -> R.drawable.medallion_lightbulb
    "correct_4" -> R.drawable.medallion_books
    "specialist_perfect" -> R.drawable.medallion_graduation_cap
    else -> null
}

/** The emoji for a flame skin key; unknown or null keys get the default flame. */
fun flameEmoji(key: String?): String = when (key) {
    "flame_storm" -> "\u26A1"
    "flame_golden" -> "\u2728"
    else -> "\uD83D\uDD25"
}

/**
 * Draws a card's personalization back pattern. The pattern's gold-tinted lines
 * sit at low alpha; `null` or an unknown key draws nothing. The constellation
 * scatter is seeded and remembered, so its stars never move between
 * recompositions.
 */
@Composable
fun CardBackPattern(key: String?, modifier: Modifier = Modifier) {
    // A null key draws nothing and exits before any remember call.
    val key = key ?: return
    val gold = QuizzieTheme.colors.gold
    when (key) {
        "cardback_filigree" -> Canvas(modifier) {
            val lineSpacing = 22.dp.toPx()
            val strokeWidth = 1.2.dp.toPx()
            val stroke = gold.copy(alpha = 0.15f)
            // Crossed diagonals — a quilted filigree lattice across the back.
            var offset = -size.height
            // Starting at -height and running to width + height lets diagonals that start
            // off-canvas still cross the corners, so the lattice covers the whole rectangle.
            while (offset < size.width + size.height) {
                drawLine(
                    stroke,
                    Offset(offset, 0f),
                    Offset(offset + size.height, size.height),
                    strokeWidth,
                )
                drawLine(
                    stroke,
                    Offset(offset + size.height, 0f),
                    Offset(offset, size.height),
                    strokeWidth,
                )
                // Lines 22dp apart in both directions make diamond cells.
                offset += lineSpacing
            }
        }
        "cardback_constellation" -> {
            // Fixed seed gives the same 52 stars each time, and remember keeps them between
            // recompositions.
            val stars = remember {
                val random = Random(20260708)
                // Every sixth star (0, 6, … 48) is bright, 9 of 52.
                List(52) {
                    Star(
                        x = random.nextFloat(),
                        y = random.nextFloat(),
                        size = random.nextFloat(),
                        bright = it % 6 == 0,
                    )
                }
            }
            // Positions are fractions of the canvas, so stars scale with the card rather than
            // sitting at fixed pixels.
            Canvas(modifier) {
                stars.forEach { star ->
                    val center = Offset(star.x * size.width, star.y * size.height)
                    // Radius spans 0.8dp to 2.2dp, since size lies in [0, 1).
                    val radius = (star.size * 1.4f + 0.8f).dp.toPx()
                    val alpha = if (star.bright) 0.34f else 0.18f
                    if (star.bright) {
                        // Brighter stars carry a faint gold glow and a four-point flare.
                        drawCircle(
                            color = gold.copy(alpha = 0.14f),
                            radius = radius * 2.6f,
                            center = center,
                        )
                        // Flare arms reach 2.4 times the radius each way, just inside the 2.6
                        // times glow.
                        val glint = radius * 2.4f
                        val glintStroke = 1.dp.toPx()
                        drawLine(
                            gold.copy(alpha = alpha),
                            Offset(center.x - glint, center.y),
                            Offset(center.x + glint, center.y),
                            strokeWidth = glintStroke,
                        )
                        drawLine(
                            gold.copy(alpha = alpha),
                            Offset(center.x, center.y - glint),
                            Offset(center.x, center.y + glint),
                            strokeWidth = glintStroke,
                        )
                    }
                    // The core is drawn last so it sits above the glow and flare lines.
                    drawCircle(
                        color = gold.copy(alpha = alpha),
                        radius = radius,
                        center = center,
                    )
                }
            }
        }
    }
}
