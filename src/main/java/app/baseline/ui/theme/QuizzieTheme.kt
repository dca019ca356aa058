package app.baseline.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The app's own colours beside Material's roles: gilt, status tones, the streak flame and sheen. */
data class QuizzieColors(
    val gold: Color,
    val goldDim: Color,
    val success: Color,
    val danger: Color,
    val streakFlame: Color,
    val sheenStart: Color,
    val sheenEnd: Color,
    /** Text and icons drawn on [gold]. */
    val onGold: Color = Color(0xFF231B00),
)

/** The backdrop a signature paints behind its screens. */
enum class BackdropStyle { GLOSS, VELVET, PARCHMENT, STARFIELD, DECO, AURORA, ASTRAL, PAPER }

/** The particles a signature's celebrations throw. */
enum class ParticleStyle { GOLD_LEAF, SHARDS, EMBERS, STARS, PETALS, RIBBONS, INKLEAF }

/** How an answer option's fill is ruled. */
enum class OptionRule { NONE, HAIRLINE, PRESSED }

/** What plays over a correct option. */
enum class CorrectFlourish { SHIMMER, SHOOTING_STAR, INK_BLOOM }

/** The active theme's colours and signature, as AppTheme provides them. */
object QuizzieTheme {
    val colors: QuizzieColors
        @Composable @ReadOnlyComposable get() = LocalQuizzieColors.current

    val signature: ThemeSignature
        @Composable @ReadOnlyComposable get() = LocalThemeSignature.current
}

/** The screen's backdrop: the theme's background washed toward its sheen, per backdrop style. */
@Composable
fun ThemedBackdrop(modifier: Modifier = Modifier) {
    val background = MaterialTheme.colorScheme.background
    val colors = QuizzieTheme.colors
    val wash = when (QuizzieTheme.signature.backdrop) {
        BackdropStyle.STARFIELD, BackdropStyle.ASTRAL, BackdropStyle.AURORA -> 0.35f
        BackdropStyle.GLOSS, BackdropStyle.VELVET, BackdropStyle.DECO -> 0.18f
        BackdropStyle.PARCHMENT, BackdropStyle.PAPER -> 0.08f
    }
    Box(
        modifier.background(
            Brush.verticalGradient(
                listOf(background, colors.sheenStart.copy(alpha = wash), colors.sheenEnd.copy(alpha = wash))
            )
        )
    )
}

/** Top bar colours that let the backdrop show through. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun backdropBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = Color.Transparent,
    scrolledContainerColor = Color.Transparent,
)
