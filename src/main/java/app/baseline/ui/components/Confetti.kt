/*
 * Draws two kinds of full-screen celebration effects on a Compose Canvas. ConfettiOverlay runs one
 * linear 0→1 progress over 3.2 seconds. Each of 60 fixed particles maps that progress to its own
 * local time, and the chosen ParticleStyle's draw function turns that time into position, rotation
 * and alpha. CorrectFlourishOverlay hands off to a per-style flourish. Each flourish keeps an
 * Animatable that rests at 1, where nothing is drawn, and replays from 0 whenever its trigger key
 * changes to a nonzero value.
 */
package app.baseline.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import app.baseline.R
import app.baseline.ui.theme.CorrectFlourish
import app.baseline.ui.theme.ParticleStyle
import app.baseline.ui.theme.QuizzieTheme

import kotlin.math.sin
import kotlin.random.Random

/** Particle burst + celebratory flourishes. */

private class Particle(random: Random) {
    /**
     * Horizontal start as a fraction of canvas width, 0..1; the draw functions multiply by
     * size.width.
     */
    val startX = random.nextFloat()
    val startY = -0.05f + random.nextFloat() * 0.08f
    /**
     * Range 0.32..1.02 scales fall distance, so slow particles may never reach the bottom before
     * the effect ends.
     */
    val speed = 0.32f + random.nextFloat() * 0.70f
    val sway = 0.14f + random.nextFloat() * 0.32f
    val swayFreq = 3f + random.nextFloat() * 3.5f
    val glintFreq = 4.5f + random.nextFloat() * 3f     // shard/ember glint shimmer
    val size = 6f + random.nextFloat() * 9f
    /**
     * Range -6..6; multiplied by t, so it is the total degrees a particle turns over its life.
     */
    val spin = (random.nextFloat() - 0.5f) * 12f
    /**
     * Up to a quarter of the overall progress passes before this particle appears.
     */
    val delay = random.nextFloat() * 0.25f
    /**
     * Always 0..7; ConfettiOverlay wraps it by the palette size.
     */
    val colorIndex = random.nextInt(8)
}

@Composable
fun ConfettiOverlay(
    visible: Boolean,
    colors: List<Color>,
    modifier: Modifier = Modifier,
    style: ParticleStyle = QuizzieTheme.signature.particles,
) {
    if (!visible) return
    // Seeding each Random with the index gives the same 60 particles on every composition, and
    // remember keeps them across recompositions.
    val particles = remember { List(60) { Particle(Random(it)) } }
    var started by remember { mutableStateOf(false) }
    val progress by animateFloatAsState(
        targetValue = if (started) 1f else 0f,
        animationSpec = tween(durationMillis = 3200, easing = LinearEasing),
        label = "confetti",
    )
    // Flipping started after the first composition changes the target from 0 to 1, which starts
    // the 3200 ms tween.
    LaunchedEffect(Unit) { started = true }
    // Once the tween finishes, nothing is composed, so the overlay leaves no Canvas behind.
    if (progress >= 1f) return

    Canvas(modifier.fillMaxSize()) {
        particles.forEach { p ->
            val t = ((progress - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
            if (t <= 0f) return@forEach
            // colors must be non-empty, since an empty list makes the Int modulo throw.
            val color = colors[p.colorIndex % colors.size]

            when (style) {
                ParticleStyle.GOLD_LEAF -> goldLeaf(p, t, color)
                ParticleStyle.SHARDS -> shard(p, t, color)
                ParticleStyle.EMBERS -> ember(p, t, color)
                ParticleStyle.STARS -> star(p, t, color)
                ParticleStyle.PETALS -> petal(p, t, color)
                ParticleStyle.RIBBONS -> ribbon(p, t, color)
                ParticleStyle.INKLEAF -> inkLeaf(p, t, color)
            }
        }
    }
}

private fun fadeOut(t: Float): Float {
    // Alpha stays full until t = 0.8, then drops linearly to 0 at t = 1; t = 0.9 gives 0.5.
    val fade = if (t > 0.8f) (1f - t) * 5f else 1f
    return fade.coerceIn(0f, 1f)
}

/** Spinning gold leaves that sway as they fall. */
private fun DrawScope.goldLeaf(p: Particle, t: Float, color: Color) {
    // Starts 40 px above the top; speed 1.0 would travel 1.2 heights by t = 1.
    val y = -40f + t * (size.height * 1.2f) * p.speed
    // Particles below the canvas are skipped rather than clipped.
    if (y > size.height) return
    // With t in 0..1 and swayFreq 3..6.5, the sine covers at most about one swing cycle.
    val x = (p.startX + sin(t * p.swayFreq) * p.sway) * size.width
    val spin = p.spin * t
    withTransform({ rotate(spin, Offset(x, y)) }) {
        drawRect(
            color = color.copy(alpha = fadeOut(t)),
            topLeft = Offset(x - p.size / 2, y - p.size / 2),
            size = Size(p.size, p.size * 0.6f),
        )
    }
}

/** Twinkling diamond shards. */
private fun DrawScope.shard(p: Particle, t: Float, color: Color) {
    val y = -40f + t * (size.height * 1.35f) * p.speed
    if (y > size.height) return
    val x = (p.startX + sin(t * p.swayFreq) * p.sway * 0.5f) * size.width
    // Multiplying by 6.28 makes glintFreq count full shimmer cycles per lifetime; glint stays in
    // 0.1..1.0.
    val glint = 0.55f + 0.45f * sin(t * p.glintFreq * 6.28f)
    val w = p.size * 0.35f
    val h = p.size * 1.4f
    val path = Path().apply {
        moveTo(x, y - h / 2); lineTo(x + w / 2, y); lineTo(x, y + h / 2); lineTo(x - w / 2, y); close()
    }
    val spin = p.spin * t * 0.5f
    withTransform({ rotate(spin, Offset(x, y)) }) {
        drawPath(path, color.copy(alpha = fadeOut(t) * glint))
    }
}

/** Rising transparent flame orbs with a layered glow. */
private fun DrawScope.ember(p: Particle, t: Float, color: Color) {
    // Unlike the falling styles, embers start near 95% of the height and rise; startY only nudges
    // the start by about half a percent.
    val y = size.height * (0.95f + p.startY * 0.1f) - t * size.height * 0.9f * p.speed
    // Skips embers once they are more than 20 px above the top.
    if (y < -20f) return
    val x = (p.startX + sin(t * p.swayFreq * 1.5f) * p.sway * 1.5f) * size.width
    // Radius shrinks to half its start size by t = 1.
    val r = p.size * 0.32f * (1f - t * 0.5f)
    // The pulse is floored at 0.3 before the fade is applied, so embers dim but do not vanish
    // until the final fade.
    val a = fadeOut(t) * (0.5f + 0.5f * sin(t * p.glintFreq * 6.28f)).coerceAtLeast(0.3f)
    // The wide faint halo is drawn first so the solid core sits on top.
    drawCircle(color.copy(alpha = a * 0.35f), radius = r * 2.2f, center = Offset(x, y)) // glow
    drawCircle(color.copy(alpha = a), radius = r, center = Offset(x, y))
}

/** Falling four-point stars streaked with a tiny trail. */
private fun DrawScope.star(p: Particle, t: Float, color: Color) {
    val y = -40f + t * (size.height * 1.5f) * p.speed
    if (y > size.height) return
    // Drifts right by up to 22% of the width; % 1f wraps a star that passes the right edge back to
    // the left.
    val x = ((p.startX + t * 0.22f) % 1f) * size.width
    val a = fadeOut(t)
    val trail = p.size * 2.2f
    // The trail runs up and to the left of the head, behind the fall path; density turns 1.5 into
    // dp.
    drawLine(color.copy(alpha = a * 0.4f), Offset(x - trail * 0.6f, y - trail), Offset(x, y), strokeWidth = 1.5f * density)
    val arm = p.size * 0.28f
    drawLine(color.copy(alpha = a), Offset(x - arm, y), Offset(x + arm, y), strokeWidth = 1.5f * density)
    drawLine(color.copy(alpha = a), Offset(x, y - arm), Offset(x, y + arm), strokeWidth = 1.5f * density)
}

/** Drifting petals that rock side to side as they fall. */
private fun DrawScope.petal(p: Particle, t: Float, color: Color) {
    val y = -40f + t * (size.height * 0.85f) * p.speed
    if (y > size.height) return
    val x = (p.startX + sin(t * p.swayFreq * 0.8f) * p.sway * 3f) * size.width
    // Rocks between -30 and +30 degrees about the petal's own center.
    val angle = sin(t * p.swayFreq) * 30f
    withTransform({ rotate(angle, Offset(x, y)) }) {
        drawOval(
            color = color.copy(alpha = fadeOut(t) * 0.9f),
            topLeft = Offset(x - p.size / 2, y - p.size * 0.32f),
            size = Size(p.size, p.size * 0.64f),
        )
    }
}

/** Ink leaves that sway wide as they fall. */
private fun DrawScope.inkLeaf(p: Particle, t: Float, color: Color) {
    val y = -40f + t * (size.height * 0.7f) * p.speed
    if (y > size.height) return
    // Sway is scaled by 4, so the swing can exceed the canvas width and carry leaves off-screen
    // for part of the fall.
    val x = (p.startX + sin(t * p.swayFreq * 0.6f) * p.sway * 4f) * size.width
    val angle = p.spin * t * 0.6f
    withTransform({ rotate(angle, Offset(x, y)) }) {
        drawOval(
            color = color.copy(alpha = fadeOut(t) * 0.9f),
            topLeft = Offset(x - p.size * 0.55f, y - p.size * 0.28f),
            size = Size(p.size * 1.1f, p.size * 0.5f),
        )
    }
}

/** Long streaming ribbons that flutter as they fall. */
private fun DrawScope.ribbon(p: Particle, t: Float, color: Color) {
    val y = -40f + t * (size.height * 0.95f) * p.speed
    if (y > size.height) return
    val x = (p.startX + sin(t * p.swayFreq) * p.sway * 1.2f) * size.width
    // Flutter rotation swings within ±40 degrees at twice the sway frequency.
    val flutter = sin(t * p.swayFreq * 2f) * 40f
    withTransform({ rotate(flutter, Offset(x, y)) }) {
        drawRoundRect(
            color = color.copy(alpha = fadeOut(t) * 0.85f),
            topLeft = Offset(x - p.size * 0.16f, y - p.size),
            size = Size(p.size * 0.32f, p.size * 2f),
            cornerRadius = CornerRadius(p.size * 0.16f),
            style = Fill,
        )
    }
}

/**
 * Per-theme celebration flourish:
 * - INK_BLOOM stamps a bloom image that grows and fades in and out.
 * - SHOOTING_STAR streaks a single bright streak across the screen.
 * - SHIMMER draws nothing here.
 * [trigger] increments per event so the effect re-fires.
 */
@Composable
fun CorrectFlourishOverlay(
    trigger: Int,
    style: CorrectFlourish,
    color: Color,
    modifier: Modifier = Modifier,
) {
    when (style) {
        // SHIMMER draws nothing here, so only two styles compose a Canvas.
        CorrectFlourish.SHOOTING_STAR -> ShootingStarFlourish(trigger, modifier)
        CorrectFlourish.INK_BLOOM -> InkBloomFlourish(trigger, color, modifier)
        CorrectFlourish.SHIMMER -> Unit
    }
}

/**
 * Ink bloom — a tinted bloom image. Each trigger cycles through the bloom images, which grow
 * around a point near the center while fading in and then out.
 */
@Composable
private fun InkBloomFlourish(trigger: Int, color: Color, modifier: Modifier) {
    val blooms = listOf(
        ImageBitmap.imageResource(R.drawable.ink_bloom_1),
        ImageBitmap.imageResource(R.drawable.ink_bloom_2),
        ImageBitmap.imageResource(R.drawable.ink_bloom_3),
        ImageBitmap.imageResource(R.drawable.ink_bloom_4),
    )
    // Starting at 1 means nothing is drawn until a nonzero trigger arrives.
    val progress = remember { Animatable(1f) }
    var which by remember { mutableIntStateOf(0) }
    LaunchedEffect(trigger) {
        // A trigger of 0 is the resting state and never plays.
        if (trigger == 0) return@LaunchedEffect
        // For positive triggers this cycles the images: trigger 1 gives index 0, and trigger 5
        // wraps back to 0.
        which = (trigger - 1) % blooms.size
        // Restarting from 0 replays the bloom even if the previous one is still running;
        // LaunchedEffect cancels the old coroutine when the key changes.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(durationMillis = 1150, easing = FastOutSlowInEasing))
    }
    if (progress.value >= 1f) return
    val t = progress.value
    val bitmap = blooms[which]
    // Tint the bloom image with the given color.
    val tinted = ColorFilter.tint(color)
    Canvas(modifier.fillMaxSize()) {
        // Grows from 0.55x to 1.3x over the animation.
        val scale = 0.55f + 0.75f * t
        // Fade in over the first 28%, then fade out.
        val alpha = (if (t < 0.28f) t / 0.28f else 1f - (t - 0.28f) / 0.72f).coerceIn(0f, 1f)
        // The image is drawn as a square sized from the width, centered slightly below the middle.
        val side = size.width * 0.64f * scale
        val centerX = size.width * 0.50f
        val centerY = size.height * 0.52f
        // The image never exceeds 22% opacity, so it stays a faint wash.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstOffset = IntOffset((centerX - side / 2f).toInt(), (centerY - side / 2f).toInt()),
            dstSize = IntSize(side.toInt(), side.toInt()),
            alpha = alpha * 0.22f,
            colorFilter = tinted,
        )
    }
}

/** Shooting star — a single bright streak with a fading tail and a glowing head. */
@Composable
private fun ShootingStarFlourish(trigger: Int, modifier: Modifier) {
    // Uses the same rest-at-1, replay-on-trigger pattern as the ink bloom.
    val progress = remember { Animatable(1f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        progress.snapTo(0f)
        progress.animateTo(1f, tween(durationMillis = 950, easing = FastOutSlowInEasing))
    }
    if (progress.value >= 1f) return
    val easedProgress = progress.value
    Canvas(modifier.fillMaxSize()) {
        // Travel from upper-left toward lower-right.
        val headX = size.width * (0.12f + 0.76f * easedProgress)
        val headY = size.height * (0.16f + 0.32f * easedProgress)
        // Fades linearly with the eased progress, so it is invisible at the end.
        val a = (1f - easedProgress).coerceIn(0f, 1f)
        val tail = size.width * 0.22f
        // The tail trails up and to the left of the head, along the direction of travel.
        val tailX = headX - tail * 0.78f
        val tailY = headY - tail * 0.34f
        // The gradient runs from transparent at the tail to white at the head, so the streak
        // tapers.
        drawLine(
            brush = Brush.linearGradient(
                0f to Color.Transparent, 1f to Color.White.copy(alpha = 0.9f * a),
                start = Offset(tailX, tailY), end = Offset(headX, headY),
            ),
            start = Offset(tailX, tailY), end = Offset(headX, headY),
            strokeWidth = 2.4f * density, cap = StrokeCap.Round,
        )
        // The larger, half-alpha circle is drawn before the small white head so the head stays on
        // top.
        drawCircle(Color(0xFFF6C945).copy(alpha = 0.5f * a), radius = 6f * density, center = Offset(headX, headY)) // coma
        drawCircle(Color.White.copy(alpha = a), radius = 2.6f * density, center = Offset(headX, headY))            // head
    }
}
