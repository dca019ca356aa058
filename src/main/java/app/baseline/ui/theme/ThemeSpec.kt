package app.baseline.ui.theme

import androidx.compose.material3.ColorScheme

/**
 * The declaration of a theme: its [ColorScheme] for light and dark mode plus the
 * matching [QuizzieColors] extras, and the level from which it can be chosen.
 */
class ThemeSpec(
    val id: String,
    val name: String,
    val minLevel: Int,
    val light: ColorScheme,
    val dark: ColorScheme,
    val extrasLight: QuizzieColors,
    val extrasDark: QuizzieColors,
    /** Whether this theme is a premium theme. */
    val premium: Boolean = false,
)
