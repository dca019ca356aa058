/*
 * Builds per-theme display signatures (font family, weight, tracking, shape scale, backdrop and
 * particle styles, with optional extras) and collects them in a map keyed by theme id.
 * signatureById reads that map with a gilded fallback, which also seeds LocalThemeSignature, and
 * signatureTypography turns a chosen signature into Material typography. Top-level properties
 * initialise in textual order, so the private font families must stay above the map that reads
 * them. The shapes helper uses integer division and a floor of 4: shapes(28, 20, 28) yields 9, 12,
 * 20, 28, 32 dp, and shapes(2, 4, 6) yields 0, 4, 4, 6, 10 dp.
 */
package app.baseline.ui.theme

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.baseline.R

/**
 * Both entries load the same variable-font resource, each pinned to its weight through the weight
 * axis, and the family picks the entry whose weight matches the requested style. Playfair backs
 * gilded at Bold and ivoryink at SemiBold.
 */
private val Playfair = FontFamily(
    variableFont(R.font.playfair_display, FontWeight.Bold),
    variableFont(R.font.playfair_display, FontWeight.SemiBold)
)

/**
 * Cormorant is used only by emerald, whose display weight is Bold.
 */
private val Cormorant = FontFamily(
    variableFont(R.font.cormorant_garamond, FontWeight.Bold),
    variableFont(R.font.cormorant_garamond, FontWeight.SemiBold)
)

/**
 * Slab is used only by ruby, at Bold.
 */
private val Slab = FontFamily(
    variableFont(R.font.roboto_slab, FontWeight.Bold),
    variableFont(R.font.roboto_slab, FontWeight.SemiBold)
)

/**
 * This family offers Light and Normal masters. Midnight asks for Light and obsidian asks for
 * Normal, so each theme gets a master that matches its display weight.
 */
private val MontserratThin = FontFamily(
    variableFont(R.font.montserrat, FontWeight.Light),
    variableFont(R.font.montserrat, FontWeight.Normal)
)

// Poiret One: a single static weight, not a variable master
private val Poiret = FontFamily(
    Font(R.font.poiret_one, FontWeight.Normal)
)

/**
 * Nunito serves only aurora, at Bold.
 */
private val Nunito = FontFamily(
    variableFont(R.font.nunito, FontWeight.Bold),
    variableFont(R.font.nunito, FontWeight.SemiBold)
)

/** Display signatures keyed by theme id. */
val ThemeSignatures: Map<String, ThemeSignature> = mapOf(
    "gilded" to ThemeSignature(
        displayFamily = Playfair,
        displayWeight = FontWeight.Bold,
        displayTracking = 0.sp,
        optionShape = RoundedCornerShape(50),
        shapes = shapes(28, 20, 28),
        backdrop = BackdropStyle.GLOSS,
        particles = ParticleStyle.GOLD_LEAF
    ),
    "emerald" to ThemeSignature(
        displayFamily = Cormorant,
        displayWeight = FontWeight.Bold,
        displayTracking = 0.5.sp,
        optionShape = CutCornerShape(14.dp),
        shapes = Shapes(
            extraSmall = CutCornerShape(6.dp),
            small = CutCornerShape(10.dp),
            medium = CutCornerShape(16.dp),
            large = CutCornerShape(20.dp),
            extraLarge = CutCornerShape(24.dp)
        ),
        backdrop = BackdropStyle.VELVET,
        particles = ParticleStyle.SHARDS
    ),
    "ruby" to ThemeSignature(
        displayFamily = Slab,
        displayWeight = FontWeight.Bold,
        displayTracking = 0.sp,
        optionShape = RoundedCornerShape(13.dp),
        shapes = shapes(13, 14, 18),
        backdrop = BackdropStyle.PARCHMENT,
        particles = ParticleStyle.EMBERS,
        optionRule = OptionRule.PRESSED
    ),
    "midnight" to ThemeSignature(
        displayFamily = MontserratThin,
        displayWeight = FontWeight.Light,
        displayTracking = 2.sp,
        optionShape = RoundedCornerShape(1.dp),
        shapes = shapes(2, 4, 6),
        backdrop = BackdropStyle.STARFIELD,
        particles = ParticleStyle.STARS,
        optionRule = OptionRule.HAIRLINE
    ),
    "rosegold" to ThemeSignature(
        displayFamily = Poiret,
        displayWeight = FontWeight.Normal,
        displayTracking = 1.5.sp,
        optionShape = RoundedCornerShape(24.dp, 6.dp, 24.dp, 6.dp),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(10.dp, 3.dp, 10.dp, 3.dp),
            small = RoundedCornerShape(14.dp, 4.dp, 14.dp, 4.dp),
            medium = RoundedCornerShape(22.dp, 6.dp, 22.dp, 6.dp),
            large = RoundedCornerShape(28.dp, 8.dp, 28.dp, 8.dp),
            extraLarge = RoundedCornerShape(32.dp, 8.dp, 32.dp, 8.dp)
        ),
        backdrop = BackdropStyle.DECO,
        particles = ParticleStyle.PETALS
    ),
    "aurora" to ThemeSignature(
        displayFamily = Nunito,
        displayWeight = FontWeight.Bold,
        displayTracking = 0.sp,
        optionShape = RoundedCornerShape(42),
        shapes = shapes(26, 24, 32),
        backdrop = BackdropStyle.AURORA,
        particles = ParticleStyle.RIBBONS,
        glassy = true
    ),
    "obsidian" to ThemeSignature(
        displayFamily = MontserratThin,
        displayWeight = FontWeight.Normal,
        displayTracking = 1.5.sp,
        optionShape = CutCornerShape(4.dp, 16.dp, 4.dp, 16.dp),
        shapes = Shapes(
            extraSmall = CutCornerShape(2.dp, 8.dp, 2.dp, 8.dp),
            small = CutCornerShape(3.dp, 10.dp, 3.dp, 10.dp),
            medium = CutCornerShape(4.dp, 14.dp, 4.dp, 14.dp),
            large = CutCornerShape(6.dp, 18.dp, 6.dp, 18.dp),
            extraLarge = CutCornerShape(6.dp, 22.dp, 6.dp, 22.dp)
        ),
        backdrop = BackdropStyle.ASTRAL,
        particles = ParticleStyle.STARS,
        correctFlourish = CorrectFlourish.SHOOTING_STAR
    ),
    "ivoryink" to ThemeSignature(
        displayFamily = Playfair,
        displayWeight = FontWeight.SemiBold,
        displayTracking = 0.5.sp,
        optionShape = RoundedCornerShape(4.dp),
        shapes = shapes(4, 5, 6),
        backdrop = BackdropStyle.PAPER,
        particles = ParticleStyle.INKLEAF,
        correctFlourish = CorrectFlourish.INK_BLOOM,
        handInked = true
    )
)

/** The active theme's signature; defaults to gilded when nothing is provided. */
val LocalThemeSignature = staticCompositionLocalOf {
    // The factory runs only when no provider supplies a signature. It resolves through the same
    // lookup that AppTheme uses, so the default is the gilded entry of the map rather than a
    // separate copy.
    signatureById("gilded")
}

/** A variable-font master pinned to the given weight via its weight axis. */
@OptIn(ExperimentalTextApi::class)
private fun variableFont(res: Int, weight: FontWeight): Font = Font(
    resId = res,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight))
)

/**
 * Rounded shape scale derived from three corner radii in dp: extraSmall is a
 * third of the first, small is the second minus 8 (at least 4), medium the
 * second, large the third and extraLarge the third plus 4.
 */
private fun shapes(small: Int, medium: Int, large: Int): Shapes = Shapes(
    extraSmall = RoundedCornerShape((small / 3).dp),
    small = RoundedCornerShape((medium - 8).coerceAtLeast(4).dp),
    medium = RoundedCornerShape(medium.dp),
    large = RoundedCornerShape(large.dp),
    extraLarge = RoundedCornerShape((large + 4).dp)
)

/** Looks up a signature, falling back to gilded for unknown ids. */
fun signatureById(id: String): ThemeSignature =
    ThemeSignatures[id] ?: ThemeSignatures.getValue("gilded")

/**
 * Material typography whose display and large headline styles use the
 * signature's display family, weight and tracking.
 */
fun signatureTypography(sig: ThemeSignature): Typography {
    // Every style built here shares the signature's family and tracking. The weight parameter
    // defaults to the signature's weight, and no call below overrides it. For example, display(57,
    // 64) gives 57 sp text on a 64 sp line.
    fun display(size: Int, lineHeight: Int, weight: FontWeight = sig.displayWeight) = TextStyle(
        fontFamily = sig.displayFamily,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
        letterSpacing = sig.displayTracking
    )
    // The sizes and line heights follow the Material 3 type scale (57/64, 45/52, 36/44, 32/40 and
    // 28/36 sp), so for these five styles only the family, weight and tracking differ from the
    // defaults.
    return Typography(
        displayLarge = display(57, 64),
        displayMedium = display(45, 52),
        displaySmall = display(36, 44),
        headlineLarge = display(32, 40),
        headlineMedium = display(28, 36)
        // the remaining styles keep Material's defaults
    )
}
