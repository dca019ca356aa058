/*
 * Draws a themed player card in Compose by stacking three layers in one clipped Box: a texture
 * chosen by theme id, a card-back pattern, and a row holding an avatar medallion and a column of
 * text. CardTexture maps the theme id to one of the DrawScope painters below, or to a tiled
 * filigree image or a default soft glow. The gold from the theme's dark extras runs through the
 * border, the medallion rim, the emblem, the quote and the deco fans. The random textures use
 * fixed seeds, so each recomposition or redraw puts the marks in the same places.
 */
package app.baseline.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.baseline.R
import app.baseline.ui.theme.themeById
import kotlin.random.Random

/**
 * Themed player card: a sheen background with the theme's texture, an avatar medallion, the
 * player's name in a serif face, an optional italic quote and an optional subtitle.
 *
 * [frame] is the cosmetic frame key; ranked frames bring their own ring image. [number], when
 * set, replaces the frame emblem in the medallion. Every line of text is clamped to one line.
 */
@Composable
fun PlayerCard(
    name: String,
    modifier: Modifier = Modifier,
    quote: String? = null,
    frame: String? = null,
    themeId: String = "gilded",
    number: Int? = null,
    subtitle: String? = null,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
    /** The worn card back's key; its pattern shows through the card's face. */
    cardBack: String? = null,
) {
    // Only the theme's extrasDark palette is read, so the sheen stops and gold come from that
    // palette alone.
    val extras = themeById(themeId).extrasDark
    val gold = extras.gold
    val sheen = Brush.linearGradient(listOf(extras.sheenStart, extras.sheenEnd))
    // This one height sets the square medallion slot and, through it, the medallion circle, so
    // compact mode shrinks both together.
    val height = if (compact) 52.dp else 62.dp
    val shape = RoundedCornerShape(16.dp)
    // Clipping comes before background and border so that the sheen, the textures and the click
    // ripple all stay inside the rounded shape. Clickable is added only when onClick is set, so a
    // card without a handler has no click behaviour.
    Box(
        modifier = modifier
            .clip(shape)
            .background(sheen)
            .border(BorderStroke(1.5.dp, gold.copy(alpha = 0.55f)), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        // Children draw in order, so the card-back pattern covers the texture and the row covers
        // both. matchParentSize lets these layers fill the Box without changing its measured size.
        CardTexture(themeId, gold, Modifier.matchParentSize())
        CardBackPattern(cardBack, Modifier.matchParentSize())
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar medallion — when the frame has a ring image, the plain rim is dropped and
            // the medallion shrinks to sit inside the ring.
            val ring = rankRing(frame)
            // For a full card (62dp), a ring gives a 28.52dp medallion and no ring gives 38.44dp.
            // In compact mode (52dp) the sizes are 23.92dp and 32.24dp. The outer slot stays at
            // the full height, so the ring image is wider than the medallion it surrounds.
            val medallion = height * if (ring != null) 0.46f else 0.62f
            val emblem = frameEmoji(frame)
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(height)) {
                Box(
                    modifier = Modifier
                        .size(medallion)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.3f))
                        .then(
                            if (ring == null) {
                                // The gold rim is drawn only when there is no ring image, so the
                                // two never both frame the medallion.
                                Modifier.border(2.dp, gold.copy(alpha = 0.65f), CircleShape)
                            } else {
                                Modifier
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A number takes priority over the emblem. Zero and negative numbers are still
                    // printed.
                    if (number != null) {
                        Text(
                            text = "$number",
                            color = Color.White,
                            fontSize = if (compact) 17.sp else 21.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                        )
                    } else {
                        // When frameEmoji returns null, the generic ✦ glyph is shown.
                        Text(
                            text = emblem ?: "✦",
                            color = gold,
                            fontSize = if (compact) 18.sp else 22.sp,
                        )
                    }
                }
                // The ring is drawn after the medallion so it sits on top. It matches the square
                // slot, not the smaller circle.
                if (ring != null) {
                    Image(
                        painter = painterResource(ring),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                    )
                }
            }

            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column the width left after the medallion and spacer, which
            // gives the single-line ellipsis a bound to clip against.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    name,
                    color = Color.White,
                    fontSize = if (compact) 20.sp else 24.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null quote leaves out the line entirely. An empty string still shows the curly
                // quote marks.
                if (quote != null) {
                    Text(
                        "“$quote”",
                        color = gold,
                        fontStyle = FontStyle.Italic,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
    }
}

/** The theme's own texture laid over the card. */
@Composable
private fun CardTexture(themeId: String, gold: Color, modifier: Modifier) {
    // Theme ids that match none of these cases fall through to the soft radial glow in the else
    // branch.
    when (themeId) {
        "midnight", "aurora", "obsidian" -> Canvas(modifier) { starfield() }
        "ruby" -> Canvas(modifier) { waxRings() }
        "rosegold" -> Canvas(modifier) { decoFans(gold) }
        "ivoryink" -> Canvas(modifier) { inkPaper() }
        "emerald" -> Canvas(modifier) { facets() }
        "gilded" -> {
            // The filigree image, tiled across the card.
            val tile = ImageBitmap.imageResource(R.drawable.card_filigree)
            // Keying remember on the bitmap rebuilds the repeating shader only when the bitmap
            // itself changes, not on every recomposition.
            val brush = remember(tile) { ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated)) }
            Canvas(modifier) {
                // The highlight is centred on the top edge at 14% of the width, with a radius of
                // 1.5 times the height. On a 62dp card that radius is 93dp, so the fade reaches
                // well past the bottom edge.
                drawRect(
                    Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.10f), Color.Transparent),
                        Offset(size.width * 0.14f, 0f),
                        radius = size.height * 1.5f,
                    ),
                )
                // The tiled filigree is drawn at 14% opacity over the glow so it stays faint.
                drawRect(brush, alpha = 0.14f)
            }
        }
        else -> Canvas(modifier) {
            drawRect(
                Brush.radialGradient(
                    listOf(Color.White.copy(alpha = 0.08f), Color.Transparent),
                    Offset(size.width * 0.2f, 0f),
                    radius = size.height * 1.3f,
                ),
            )
        }
    }
}

private fun DrawScope.starfield() {
    // A fixed seed yields the same sequence on every draw, so the stars never jump. Positions are
    // fractions of the canvas, so the same pattern stretches to any card size.
    val rng = Random(20260713)
    // Stars with i at 0, 5, 10, 15, 20 and 25 count as bright, which makes 6 of the 26.
    repeat(26) { i ->
        val x = rng.nextFloat() * size.width
        val y = rng.nextFloat() * size.height
        // The radius ranges from 0.6 to 2.0 dp and is turned into pixels through density.
        val r = (rng.nextFloat() * 1.4f + 0.6f) * density
        val bright = i % 5 == 0
        if (bright) {
            // A soft halo marks every fifth star as a brighter sparkle.
            drawCircle(Color(0xFFF6C945).copy(alpha = 0.18f), radius = r * 2.4f, center = Offset(x, y))
        }
        drawCircle(Color.White.copy(alpha = if (bright) 0.5f else 0.22f), radius = r, center = Offset(x, y))
    }
}

private fun DrawScope.facets() {
    // Two gradient washes are drawn: a light one toward the top right and a dark one toward the
    // bottom left.
    drawRect(
        Brush.linearGradient(
            0f to Color.White.copy(alpha = 0.10f),
            0.35f to Color.Transparent,
            start = Offset(size.width * 0.6f, 0f),
            end = Offset(size.width, size.height * 0.8f),
        ),
    )
    drawRect(
        Brush.linearGradient(
            0f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.14f),
            start = Offset(0f, size.height * 0.4f),
            end = Offset(size.width * 0.5f, size.height),
        ),
    )
}

private fun DrawScope.waxRings() {
    val center = Offset(size.width * 0.82f, size.height * 0.6f)
    // Ring radii grow in steps of 8% of the width. On a 300px-wide card the radii are 24, 48 and
    // so on up to 144px. The centre is at 82% of the width, so the outer rings are cut off by the
    // card's right edge.
    for (i in 1..6) {
        drawCircle(
            Color.White.copy(alpha = 0.05f),
            radius = size.width * 0.08f * i,
            center = center,
            style = Stroke(width = 1.1f * density),
        )
    }
}

private fun DrawScope.decoFans(gold: Color) {
    // Each fan is centred on a bottom corner, so only the quarter of each circle that lies inside
    // the card shows.
    listOf(Offset(0f, size.height), Offset(size.width, size.height)).forEach { center ->
        for (i in 1..6) {
            drawCircle(
                gold.copy(alpha = 0.08f),
                radius = size.width * 0.11f * i,
                center = center,
                style = Stroke(width = 1.1f * density),
            )
        }
    }
}

private fun DrawScope.inkPaper() {
    // The lines start at 14% of the height and step down by 7dp. On a 62dp card at density 1 they
    // fall at 8.68, 15.68 and so on up to 57.68, which makes eight lines.
    var y = size.height * 0.14f
    while (y < size.height) {
        drawLine(Color.White.copy(alpha = 0.05f), Offset(0f, y), Offset(size.width, y), strokeWidth = 0.8f * density)
        y += 7f * density
    }
    // A separately seeded generator keeps the 40 specks fixed from draw to draw, and it does not
    // depend on the starfield's sequence.
    val rng = Random(11)
    repeat(40) {
        drawCircle(
            Color.White.copy(alpha = 0.04f),
            radius = 0.8f * density,
            center = Offset(rng.nextFloat() * size.width, rng.nextFloat() * size.height),
        )
    }
}
