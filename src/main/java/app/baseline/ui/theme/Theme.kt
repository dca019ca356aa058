package app.baseline.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf

import app.baseline.data.ServiceLocator

/**
 * The active theme's decorative palette, provided above MaterialTheme so
 * light/dark and theme changes follow the system. Components read it via
 * LocalQuizzieColors.current.
 */
val LocalQuizzieColors = staticCompositionLocalOf<QuizzieColors> {
    // Used only when no provider is above; AppTheme always provides a value, so this applies to
    // previews or to trees composed outside it.
    quizzieThemes.first().extrasLight // fallback when nothing is provided
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // The initial "gilded" renders the first frame before the stored id arrives, so a saved theme
    // other than gilded is drawn only once the store emits.
    val themeId by ServiceLocator.settingsStore.themeId.collectAsState(initial = "gilded")
    val spec = themeById(themeId)
    // An id unknown to ThemeSignatures still yields gilded here, while the palette comes from
    // themeById.
    val signature = signatureById(themeId) // always resolves
    val dark = isSystemInDarkTheme()
    // Both locals are provided outside MaterialTheme so content and Material components below see
    // the same dark/light choice and signature.
    CompositionLocalProvider(
        LocalQuizzieColors provides if (dark) spec.extrasDark else spec.extrasLight,
        LocalThemeSignature provides signature
    ) {
        MaterialTheme(
            colorScheme = if (dark) spec.dark else spec.light,
            shapes = signature.shapes,
            typography = signatureTypography(signature), // signature display voices
            content = content
        )
    }
}
