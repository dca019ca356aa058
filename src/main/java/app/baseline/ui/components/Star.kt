package app.baseline.ui.components

/** A star's position, size and whether it is drawn bright. */
internal class Star(
    val x: Float,
    val y: Float,
    val size: Float,
    val bright: Boolean,
)
