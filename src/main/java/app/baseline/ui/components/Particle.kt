package app.baseline.ui.components

import kotlin.random.Random

/**
 * Randomised parameters of one animated particle: start position, delay,
 * fall speed, sway, spin, size, palette slot and glint frequency.
 */
private class Particle(random: Random) {
    val startX = random.nextFloat()
    val startY = random.nextFloat()
    /**
     * Delay lies in [0, 0.3), so every particle has started by 30% of the run.
     */
    val delay = random.nextFloat() * 0.3f
    /**
     * Speed lies in [0.7, 1.3).
     */
    val speed = random.nextFloat() * 0.6f + 0.7f
    val sway = random.nextFloat() * 0.05f + 0.02f
    val swayFreq = random.nextFloat() * 5f + 3f
    /**
     * Spin lies in [-360, 360), a full turn either way.
     */
    val spin = random.nextFloat() * 720f - 360f
    val size = random.nextFloat() * 10f + 8f
    /**
     * Any non-negative Int; the palette slot is presumably taken by modulo of the palette size.
     */
    val colorIndex = random.nextInt(Int.MAX_VALUE)
    val glintFreq = random.nextFloat() * 6f + 4f
}
