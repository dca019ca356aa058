package app.baseline.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One selectable play mode; emoji is optional and defaults to null.
 */
private data class PlayOption(
    val mode: String,
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val emoji: String? = null
)
