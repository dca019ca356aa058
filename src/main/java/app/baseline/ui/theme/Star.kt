/*
 * Holds one star's random position, size, drift speed, twinkle frequency and phase, each drawn
 * once from the given Random when the star is built.
 */
package app.baseline.ui.theme

import kotlin.math.PI
import kotlin.random.Random

/** A randomly placed, drifting, twinkling star. */
private class Star(random: Random) {
    val x = random.nextFloat()
    val y = random.nextFloat()
    /**
     * The size falls uniformly in [0.7, 2.2). Likewise, drift spans [0.005, 0.025), frequency
     * spans [2, 7) and phase spans [0, 2π).
     */
    val size = 0.7f + random.nextFloat() * 1.5f
    val drift = 0.005f + random.nextFloat() * 0.020f
    val twinkleFreq = 2f + random.nextFloat() * 5f
    val phase = random.nextFloat() * 2f * PI.toFloat()
}
