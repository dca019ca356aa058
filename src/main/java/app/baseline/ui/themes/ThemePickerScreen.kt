/*
 * Shows a scrollable list of theme cards over a themed backdrop and lets the user switch to any
 * theme they have unlocked. ThemePickerScreen collects the current theme id, the cached level and
 * the owned theme ids from the settings store. For each theme it works out whether the theme is
 * unlocked and selected, and hands those flags to ThemeCard. ThemeCard draws the swatch, the name,
 * a status line and a check or lock icon. Tapping an unlocked card saves that theme's id from a
 * coroutine, and the highlighted card follows whatever id themeId emits.
 */
package app.baseline.ui.themes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.ui.theme.ThemeSpec
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors
import app.baseline.ui.theme.quizzieThemes
import app.baseline.ui.theme.signatureById
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemePickerScreen(onBack: () -> Unit) {
    val settings = ServiceLocator.settingsStore
    // Until each flow first emits, these initial values apply: "gilded" counts as current, the
    // level is 1 and nothing is owned, so premium cards render as locked for that moment.
    val currentId by settings.themeId.collectAsState(initial = "gilded")
    // Despite its name, trophies holds the cached level, and the unlock check compares it against
    // minLevel.
    val trophies by settings.cachedLevel.collectAsState(initial = 1)
    val ownedThemes by settings.ownedThemes.collectAsState(initial = emptySet<String>())
    // This scope is tied to the composition, so a save still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize()) {
        // The backdrop is drawn first inside the Box, so the Scaffold, with its transparent
        // container, shows it through; matchParentSize makes the backdrop the size of the Box.
        ThemedBackdrop(Modifier.matchParentSize())
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text("Wear a theme") },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") } },
                    colors = backdropBarColors(),
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by id, and LazyColumn rejects duplicate keys. Premium themes
                // unlock only through ownership, whatever the level. Other themes unlock once the
                // level reaches minLevel: at level 3, a theme with minLevel 3 is unlocked and one
                // with minLevel 4 is not.
                items(quizzieThemes, key = { it.id }) { theme ->
                    val unlocked = if (theme.premium) theme.id in ownedThemes else trophies >= theme.minLevel
                    val selected = theme.id == currentId
                    // The click re-checks unlocked, and the Card is also disabled when locked, so
                    // a locked theme id is never saved.
                    ThemeCard(
                        spec = theme,
                        selected = selected,
                        unlocked = unlocked,
                        onClick = { if (unlocked) scope.launch { settings.setThemeId(theme.id) } },
                    )
                }
            }
        }
    }
}

@Composable
private fun ThemeCard(spec: ThemeSpec, selected: Boolean, unlocked: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = unlocked,
        border = if (selected) BorderStroke(2.dp, spec.extrasLight.gold) else null,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Swatch: the theme's sheen gradient with a gold dot in the corner.
            Box(
                Modifier
                    .size(48.dp)
                    .background(
                        Brush.linearGradient(listOf(spec.extrasLight.sheenStart, spec.extrasLight.sheenEnd)),
                        CircleShape,
                    ),
                contentAlignment = Alignment.BottomEnd,
            ) {
                // contentAlignment places this gold dot in the swatch's bottom-end corner.
                Box(
                    Modifier
                        .size(18.dp)
                        .background(spec.extrasLight.gold, CircleShape),
                )
            }
            // weight(1f) gives the text all remaining width, which keeps the icon at the end of
            // the row.
            Column(Modifier.weight(1f)) {
                // The theme's signature overrides weight, family and letter spacing on titleLarge,
                // so each name previews its own display type.
                val sig = signatureById(spec.id)
                Text(
                    spec.name,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = sig.displayWeight,
                        fontFamily = sig.displayFamily,
                        letterSpacing = sig.displayTracking,
                    ),
                )
                Text(
                    when {
                        selected -> "Wearing it now"
                        unlocked -> "Unlocked"
                        spec.premium -> "From the Gilded Emporium"
                        else -> "Reach level ${spec.minLevel}"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // Selected takes precedence over locked, and a theme that is unlocked but not
                // selected shows no icon.
                selected -> Icon(Icons.Filled.Check, "Selected", tint = spec.extrasLight.gold)
                !unlocked -> Icon(Icons.Filled.Lock, "Locked", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
