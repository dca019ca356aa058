/*
 * Adds decoration to option cards, drawn after the content. A hand-inked card gets a jittered
 * outline traced around its inset perimeter from a seeded random source. A HAIRLINE or PRESSED
 * rule gets an inset rounded-rect stroke. Any other rule draws nothing. Every size is given in dp
 * and multiplied by density to get pixels.
 */
package app.baseline.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import app.baseline.ui.theme.OptionRule

import kotlin.random.Random

/**
 * Option-card decoration per option rule, drawn on top of the content.
 * Hand-inked cards get a wobbly outline in [inkColor]; HAIRLINE and PRESSED
 * get an inset rule in [ruleColor]; any other rule draws nothing.
 */
fun Modifier.themedOptionDecor(
    rule: OptionRule,
    handInked: Boolean,
    ruleColor: Color,
    inkColor: Color,
    seed: Int = 0,
): Modifier = drawWithContent {
    drawContent()
    // handInked is checked first, so it overrides the rule.
    when {
        handInked -> wobblyOutline(color = inkColor, strokeWidth = 2f * density, seed = seed)
        rule == OptionRule.HAIRLINE -> insetRule(ruleColor, hairline = true)
        rule == OptionRule.PRESSED -> insetRule(ruleColor, hairline = false)
    }
}

fun DrawScope.insetRule(color: Color, hairline: Boolean) {
    // HAIRLINE uses square corners, a 3 dp inset and a 1 dp stroke. PRESSED uses a 7 dp radius, a
    // 4.5 dp inset and a 1.6 dp stroke.
    val radius = if (hairline) 0f else 7f * density
    val inset = (if (hairline) 3f else 4.5f) * density
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(
            size.width - inset * 2,
            size.height - inset * 2,
        ),
        cornerRadius = CornerRadius(radius, radius),
        style = Stroke(
            width = (if (hairline) 1f else 1.6f) * density,
        ),
    )
}

/** Jittered closed outline for the handwritten option rule. */
fun DrawScope.wobblyOutline(color: Color, strokeWidth: Float, seed: Int) {
    // The inset of the stroke width plus 1.5 dp leaves room for the wobble and half the stroke
    // inside the bounds.
    val inset = strokeWidth + 1.5f * density
    val left = inset
    val top = inset
    val right = size.width - inset
    val bottom = size.height - inset
    // A box too small to hold the inset draws nothing.
    if (right - left <= 0f || bottom - top <= 0f) return
    val width = right - left
    val height = bottom - top
    // perimeter is half the loop, and length is the full loop. For a 100×50 box, length is 300, so
    // each step is 5 px.
    val perimeter = width + height
    val length = perimeter * 2f
    val steps = 60
    val amp = 2.4f * density
    // The same seed gives the same jitter on every redraw.
    val rng = Random(seed * 131 + 7)
    val path = Path()
    // Because the range 0..steps is inclusive, it makes 61 points. The last point, at d = length,
    // falls in the else branch at the top-left corner.
    for (i in 0..steps) {
        val d = i * length / steps
        val x: Float
        val y: Float
        var nx = 0f
        var ny = 0f
        when {
            // Each side pushes its point along that side's outward normal.
            d < width -> { x = left + d; y = top; ny = -1f }
            d < perimeter -> { x = right; y = top + (d - width); nx = 1f }
            d < perimeter + width -> { x = right - (d - perimeter); y = bottom; ny = 1f }
            else -> { x = left; y = bottom - (d - perimeter - width); nx = -1f }
        }
        // nextFloat is in [0, 1), so wobble stays within ±1.2 dp.
        val wobble = (rng.nextFloat() - 0.5f) * amp
        val px = x + nx * wobble
        val py = y + ny * wobble
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
