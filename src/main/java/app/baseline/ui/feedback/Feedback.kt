package app.baseline.ui.feedback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.baseline.R
import app.baseline.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Pairs app events with a vibration and, when sound is enabled, a matching
 * sound effect. Vibration uses the vibrator's waveform / one-shot effects,
 * and sounds are picked from the set matching the equipped sound pack.
 *
 * Haptics and sound follow separate toggles collected from [SettingsStore].
 */
class Feedback(context: Context, settings: SettingsStore) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the others. The scope is never
     * cancelled, so the collectors live as long as this object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * These fields are written from Default-dispatcher collectors and read on the caller's thread.
     * Volatile makes each update visible without locking. Until the first emission, the defaults
     * apply.
     */
    @Volatile private var hapticsOn: Boolean = true
    @Volatile private var soundOn: Boolean = true
    @Volatile private var soundPack: String = "default"

    init {
        scope.launch { settings.hapticsEnabled.collect { hapticsOn = it } }
        scope.launch { settings.soundEnabled.collect { soundOn = it } }
        scope.launch {
            // Any pack value other than "soundpack_hush", or a missing "soundpack" key, falls back
            // to the default sound IDs in play().
            settings.equipped.collect { map ->
                soundPack = map["soundpack"] ?: "default"
            }
        }
    }
    /**
     * Vibrator on API 31 and above comes from VibratorManager, and the older VIBRATOR_SERVICE
     * lookup is deprecated there.
     */
    @Suppress("DEPRECATION")
    private val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= 31) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * With at most 4 overlapping streams, rapid taps beyond that make SoundPool stop the
     * lowest-priority stream.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    // Default sound pack, loaded at construction.
    private val soundIds: Map<Fx, Int> = mapOf(
        Fx.TICK to pool.load(context, R.raw.fx_tick, 1),
        Fx.CHIME to pool.load(context, R.raw.fx_chime, 1),
        Fx.THUD to pool.load(context, R.raw.fx_thud, 1),
        Fx.SPARKLE to pool.load(context, R.raw.fx_sparkle, 1),
    )

    // Hush sound pack. Same `Fx` keys so `play()` can pick a map by
    // `soundPack` and look up IDs without a switch.
    private val hushIds: Map<Fx, Int> = mapOf(
        Fx.TICK to pool.load(context, R.raw.fx_hush_tick, 1),
        Fx.CHIME to pool.load(context, R.raw.fx_hush_chime, 1),
        Fx.THUD to pool.load(context, R.raw.fx_hush_thud, 1),
        Fx.SPARKLE to pool.load(context, R.raw.fx_hush_sparkle, 1),
    )

    private fun buzz(effect: VibrationEffect) {
        if (hapticsOn && vibrator.hasVibrator()) {
            // vibrate() can throw, for example without the VIBRATE permission. Feedback is
            // best-effort, so a failure is swallowed rather than crashing the caller.
            runCatching { vibrator.vibrate(effect) }
        }
    }

    /** Crisp single tap — option taps. */
    fun optionTap() {
        // 12 ms at amplitude 70 out of 255 gives a light tap.
        buzz(VibrationEffect.createOneShot(12, 70))
        play(Fx.TICK, volume = 0.7f)
    }

    /** Bright two-pulse rhythm — a correct answer. */
    fun correct() {
        // Timings alternate off/on in ms, with amplitudes 0–255 at the same index. Here the
        // pattern is 24 ms at 140, a 70 ms gap, then 32 ms at 230. A repeat of -1 plays it once.
        buzz(VibrationEffect.createWaveform(longArrayOf(0, 24, 70, 32), intArrayOf(0, 140, 0, 230), -1))
        play(Fx.CHIME)
    }

    /** Heavy single thud — a wrong answer. */
    fun wrong() {
        buzz(VibrationEffect.createOneShot(80, 130))
        play(Fx.THUD, volume = 0.9f)
    }

    /** Double heartbeat, vibration only. */
    fun heartbeat() {
        buzz(VibrationEffect.createWaveform(longArrayOf(0, 18, 90, 26), intArrayOf(0, 90, 0, 60), -1))
    }

    /** Triple crescendo with a chime — a streak milestone. */
    fun streakMilestone() {
        buzz(
            VibrationEffect.createWaveform(
                longArrayOf(0, 30, 60, 30, 60, 45),
                intArrayOf(0, 150, 0, 200, 0, 255),
                -1,
            ),
        )
        play(Fx.CHIME, volume = 1f, rate = 1.25f)
    }

    /** Escalating five-pulse flare — reaching a new level. */
    fun levelUp() {
        buzz(
            VibrationEffect.createWaveform(
                longArrayOf(0, 30, 50, 30, 50, 35, 45, 40, 40, 90),
                intArrayOf(0, 70, 0, 110, 0, 160, 0, 210, 0, 255),
                -1,
            ),
        )
        play(Fx.SPARKLE)
    }

    /** Slow swell-and-pop — a revive. */
    fun revive() {
        buzz(VibrationEffect.createWaveform(longArrayOf(0, 60, 220, 20, 70, 26), intArrayOf(0, 220, 0, 120, 0, 160), -1))
        play(Fx.CHIME, volume = 0.8f, rate = 0.9f)
    }

    /** Two-pulse confirmation — a purchase. */
    fun purchase() {
        buzz(VibrationEffect.createWaveform(longArrayOf(0, 20, 45, 16, 45, 30), intArrayOf(0, 180, 0, 110, 0, 220), -1))
        play(Fx.TICK, volume = 1f, rate = 0.8f)
    }

    /**
     * Preview — fires only the vibration regardless of the haptics
     * toggle so the user can feel it even with the toggle off.
     */
    fun previewHaptic() {
        if (vibrator.hasVibrator()) {
            runCatching {
                // This is the same waveform as correct(), so the preview matches a real answer.
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 24, 70, 32), intArrayOf(0, 140, 0, 230), -1))
            }
        }
    }

    /**
     * Preview — bypasses the soundOn toggle and the sound pack, always
     * playing the default chime.
     */
    fun previewSound() {
        // Ringer mode is still respected here even though the toggle and the pack are bypassed.
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        pool.play(soundIds.getValue(Fx.CHIME), 1f, 1f, 1, 0, 1f)
    }

    // ----- internals -----
    private enum class Fx { TICK, CHIME, THUD, SPARKLE }

    private fun play(fx: Fx, volume: Float = 1f, rate: Float = 1f) {
        // The toggle is the primary gate — if sound is off, no sound.
        // Beyond that, sound only plays when the ringer mode is NORMAL, so
        // silent and vibrate modes stay quiet.
        if (!soundOn) return
        // Sound is gated twice. The toggle is checked first, and then ringer mode must be NORMAL,
        // so silent and vibrate modes stay quiet even when sound is on.
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // Pick the map matching the equipped sound pack. Both packs keep the
        // same Fx keys, so swapping packs is a simple lookup.
        val ids = if (soundPack == "soundpack_hush") hushIds else soundIds
        // The same volume goes to the left and right channels. Priority is 1, loop 0 plays once,
        // and rate runs from 0.5 to 2.0, so 1.25 raises the pitch and 0.8 lowers it.
        pool.play(ids.getValue(fx), volume, volume, 1, 0, rate)
    }
}
