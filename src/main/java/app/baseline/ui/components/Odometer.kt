package app.baseline.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Renders an integer that softly ticks toward [value]. The displayed value
 * starts at [initial] the first time it composes and animates to [value]
 * whenever [value] changes. The animation target is created once in [remember]
 * and updated through a value-keyed [LaunchedEffect].
 */
@Composable
fun OdometerText(
    value: Int,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
    prefix: String = "",
    suffix: String = "",
    initial: Int = 0,
    durationMillis: Int = 700,
    easing: Easing = FastOutSlowInEasing,
) {
    // Created once; non-zero start makes the first composition ease up from
    // `initial` rather than jumping straight to `value`.
    val target = remember { mutableStateOf(initial) }
    // Keyed on value so each change restarts the effect and moves the target; the first run sets
    // it to value, which starts the ease from initial.
    LaunchedEffect(value) { target.value = value }
    // animateIntAsState starts at target's first value (initial) and retargets mid-flight, so a
    // new value during a tick continues from the current number.
    val display by animateIntAsState(
        targetValue = target.value,
        animationSpec = tween(durationMillis = durationMillis, easing = easing),
        label = "odometer",
    )
    // Prefix and suffix are joined unanimated around the ticking number, e.g. "+" and " XP" around
    // 120 show "+120 XP".
    Text(
        text = "$prefix$display$suffix",
        modifier = modifier,
        style = style,
        color = color,
        fontWeight = weight,
    )
}
