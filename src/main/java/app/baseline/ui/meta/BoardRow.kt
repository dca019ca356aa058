/*
 * Provides shared building blocks for the board and stats screens: a ranked player row, a scaffold
 * over the themed backdrop, and a loading-or-error placeholder. The row builds its content once
 * and wraps it in either a clickable or a plain card, so both variants look the same. The scaffold
 * is transparent, so the backdrop drawn beneath it in the same box shows through. The placeholder
 * gives an error precedence over the spinner.
 */
package app.baseline.ui.meta

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.baseline.ui.components.frameEmoji
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors

/**
 * One row of a board: rank, the player's frame emblem, name and worn title, and the metric on the
 * right. Your own row is tinted and edged in gold; [onClick], when set, makes the row tappable.
 */
@Composable
fun BoardRow(
    rank: Int,
    name: String,
    metric: String,
    highlighted: Boolean,
    title: String? = null,
    frame: String? = null,
    specialist: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val themeColors = QuizzieTheme.colors
    // Highlighting changes the fill to gold at 18% alpha; otherwise the theme surface colour is
    // used.
    val colors = CardDefaults.cardColors(
        containerColor = if (highlighted) themeColors.gold.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface,
    )
    // The 1.5 dp gold edge is added only to the highlighted row; other rows get no border.
    val border = if (highlighted) BorderStroke(1.5.dp, themeColors.gold) else null
    val shape = RoundedCornerShape(16.dp)
    // The row layout is built once as a lambda, so both Card branches below render exactly the
    // same content.
    val content: @Composable () -> Unit = {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The rank sits in a fixed 44 dp slot, so names start at the same horizontal position
            // in every row.
            Text("#$rank", fontWeight = FontWeight.Bold, color = themeColors.goldDim, modifier = Modifier.width(44.dp))
            // The emblem is drawn only when frameEmoji yields a value; otherwise no space is
            // reserved for it.
            frameEmoji(frame)?.let { Text(it, modifier = Modifier.padding(end = 6.dp)) }
            // weight(1f) gives this column whatever width the rank and metric leave. Those are
            // measured first, so a long name ellipsizes instead of pushing the metric out.
            Column(Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (title != null) {
                    // The worn title is set in curly quotes and italics, in the dim gold, clipped
                    // to one line.
                    Text(
                        "“$title”", fontStyle = FontStyle.Italic, color = themeColors.goldDim,
                        style = MaterialTheme.typography.labelMedium, maxLines = 1,
                    )
                }
                // The specialist marker is an extra line under the name, shown only when the
                // caller passes specialist = true.
                if (specialist) {
                    Text("★ Specialist", color = themeColors.gold, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Keeps a minimum gap between the name column and the metric.
            Spacer(Modifier.width(8.dp))
            Text(metric, style = MaterialTheme.typography.labelLarge)
        }
    }
    // The Card overload that takes onClick makes the whole row tappable; without onClick the plain
    // overload is used, so the row has no click handling.
    if (onClick != null) {
        Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = shape, colors = colors, border = border) { content() }
    } else {
        Card(modifier = Modifier.fillMaxWidth(), shape = shape, colors = colors, border = border) { content() }
    }
}

/** The themed backdrop with a transparent scaffold and a back arrow, shared by the board screens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MetaScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // The Box stacks the backdrop and the scaffold, so both occupy the same area.
    Box(Modifier.fillMaxSize()) {
        // matchParentSize sizes the backdrop to the Box without affecting how the Box itself is
        // measured.
        ThemedBackdrop(Modifier.matchParentSize())
        // The transparent container lets the backdrop show through. content receives the
        // scaffold's inner padding, which each caller applies itself.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                    colors = backdropBarColors(),
                )
            },
            content = content,
        )
    }
}

/** The spinner while loading, or the message with "Try again" when a load failed. */
@Composable
internal fun LoadState(loading: Boolean, error: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so padding it carries, such as scaffold insets, sits
    // outside the 24 dp.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The error is checked before loading, so a message with a retry button wins over the
        // spinner. With neither set, the column is empty.
        if (error != null) {
            Text(error)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onRetry) { Text("Try again") }
        } else if (loading) {
            CircularProgressIndicator(color = QuizzieTheme.colors.gold)
        }
    }
}
