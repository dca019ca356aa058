package app.baseline.ui.theme

import androidx.compose.material3.Shapes
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * The traits that make a theme look like itself beyond its colors: display
 * typography, option and component shapes, backdrop, particles and the
 * flourishes used on options.
 */
class ThemeSignature(
    val displayFamily: FontFamily,
    val displayWeight: FontWeight,
    // Letter spacing applied to display text.
    val displayTracking: TextUnit,
    val optionShape: Shape,
    val shapes: Shapes,
    val backdrop: BackdropStyle,
    val particles: ParticleStyle,
    val glassy: Boolean = false,
    // The option-fill geometry and the flourish on a correct option.
    val optionRule: OptionRule = OptionRule.NONE,
    val correctFlourish: CorrectFlourish = CorrectFlourish.SHIMMER,
    val handInked: Boolean = false,
)
