package app.baseline.ui.feedback

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.ui.unit.IntOffset

/**
 * Shared motion constants, springs and navigation transitions.
 */
object Motion {
    /** Stagger delay between cascading items (ms). */
    const val STAGGER_MS = 40

    /** Spring used for the horizontal navigation slides. */
    private val slideSpec = spring<IntOffset>(
        dampingRatio = 0.85f,
        stiffness = 340f,
        visibilityThreshold = IntOffset.VisibilityThreshold,
    )

    /** Root NavHost: new screen slides in from the right; old drifts slightly left. */
    val navEnter: EnterTransition =
        slideInHorizontally(animationSpec = slideSpec) { full -> full / 4 } +
            fadeIn(animationSpec = tween(220))

    /**
     * Going forward, the old screen drifts left by 1/8 of its width while fading out faster (160
     * ms) than the new one fades in (220 ms).
     */
    val navExit: ExitTransition =
        slideOutHorizontally(animationSpec = slideSpec) { full -> -full / 8 } +
            fadeOut(animationSpec = tween(160))

    /**
     * Going back mirrors this: the previous screen returns from 1/8 of its width to the left.
     */
    val navPopEnter: EnterTransition =
        slideInHorizontally(animationSpec = slideSpec) { full -> -full / 8 } +
            fadeIn(animationSpec = tween(220))

    /**
     * The popped screen leaves to the right by 1/4 of its width, reversing navEnter.
     */
    val navPopExit: ExitTransition =
        slideOutHorizontally(animationSpec = slideSpec) { full -> full / 4 } +
            fadeOut(animationSpec = tween(160))

    /**
     * This exposes the library's medium stiffness so callers can use it alongside the custom
     * springs without importing Spring.
     */
    val stiffnessMedium = Spring.StiffnessMedium

    /** Snappy settle spring. */
    fun <T> settle(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.8f, stiffness = 380f)

    /** Quick decisive snap spring. */
    fun <T> snap(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.7f, stiffness = 900f)

    /** Gentle, low-stiffness drift spring. */
    fun <T> drift(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.9f, stiffness = 240f)
}
