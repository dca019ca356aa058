package app.baseline.ui.components

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.text.TextStyle

/**
 * Colours an emoji as a flat solid instead of rendering it as colour bitmap
 * art.
 *
 * It masks by the emoji's glyph shape, so the interior holes (the eye whites on
 * a face) show whatever sits behind.
 */
@Composable
fun TintedEmoji(
    emoji: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        text = emoji,
        modifier = modifier.solidTint(color),
        style = style,
    )
}

/**
 * Draws the content into a saved layer tinted with [color] so the result keeps
 * the content's own alpha shape.
 *
 * SrcIn keeps the fill only where the source painted, so interior transparent
 * holes stay transparent.
 */
fun Modifier.solidTint(color: Color): Modifier = drawWithContent {
    drawIntoCanvas { canvas ->
        val tint = Paint().apply {
            // SrcIn keeps the tint colour only where the content has alpha, so each glyph pixel
            // takes the colour at its own opacity.
            colorFilter = ColorFilter.tint(color, BlendMode.SrcIn)
        }
        // The layer's paint, and so the tint, is applied when the layer is composited on restore.
        // This means everything drawn between save and restore is tinted together.
        canvas.saveLayer(Rect(0f, 0f, size.width, size.height), tint)
        drawContent()
        // The restore must follow drawContent. Otherwise the content would be drawn outside the
        // tinted layer.
        canvas.restore()
    }
}
