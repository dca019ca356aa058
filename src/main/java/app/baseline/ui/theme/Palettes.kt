/*
 * Builds the fixed catalogue of selectable colour themes and a lookup over it. Each palette is a
 * Seed of role colours that toLight or toDark turns into a Material 3 ColorScheme, while extras
 * builds the matching QuizzieColors. quizzieThemes pairs both schemes and both extras for each
 * theme under an id, name, minLevel and optional premium flag. themeById scans that list in order
 * and falls back to its first entry, gilded, so an unknown or empty id still yields a theme.
 * Kotlin initialises these top-level vals in file order, so quizzieThemes must stay below every
 * Seed and constant it reads.
 */
package app.baseline.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Quizzie's theme catalogue.
 *
 *  - `ThemeSpec` carries an explicit light and dark ColorScheme plus a parallel `QuizzieColors`.
 *  - `lightColorScheme()` / `darkColorScheme()` fill every role that is not passed here
 *    with the M3 defaults.
 */

// ── Internal helpers ─────────────────────────────────────────────────────────

/** The role colours of one palette; mapped into an M3 ColorScheme. */
private data class Seed(
  val primary: Color,
  val onPrimary: Color,
  val primaryContainer: Color,
  val onPrimaryContainer: Color,
  val accent: Color,
  val onAccent: Color,
  val accentContainer: Color,
  val onAccentContainer: Color,
  val tertiary: Color,
  val onTertiary: Color,
  val tertiaryContainer: Color,
  val onTertiaryContainer: Color,
  val background: Color,
  val onBackground: Color,
  val surface: Color,
  val surfaceVariant: Color,
  val onSurfaceVariant: Color,
  val outline: Color,
  val outlineVariant: Color,
)

/**
 * Maps a Seed onto lightColorScheme role by role. The Seed's accent fields become the secondary
 * roles, and onSurface reuses onBackground, so text on surfaces and on the background is always
 * the same colour and Seed needs no onSurface field. error and onError are fixed here, so every
 * light scheme shares them. The error value is the same literal that extras picks for its red
 * status tone when dark is false, but the two are separate literals, so editing one leaves the
 * other unchanged. A field added to Seed has no effect until it is passed both here and in toDark.
 */
private fun toLight(s: Seed): ColorScheme = lightColorScheme(
  primary = s.primary, onPrimary = s.onPrimary,
  primaryContainer = s.primaryContainer, onPrimaryContainer = s.onPrimaryContainer,
  secondary = s.accent, onSecondary = s.onAccent,
  secondaryContainer = s.accentContainer, onSecondaryContainer = s.onAccentContainer,
  tertiary = s.tertiary, onTertiary = s.onTertiary,
  tertiaryContainer = s.tertiaryContainer, onTertiaryContainer = s.onTertiaryContainer,
  background = s.background, onBackground = s.onBackground,
  surface = s.surface, onSurface = s.onBackground,
  surfaceVariant = s.surfaceVariant, onSurfaceVariant = s.onSurfaceVariant,
  error = Color(0xFFB3261E),
  onError = Color.White, outline = s.outline,
  outlineVariant = s.outlineVariant,
)

/**
 * Does the same mapping as toLight but through darkColorScheme, so roles left out take the dark
 * defaults instead. Its error value is the same literal that extras picks for the red status tone
 * when dark is true. As with toLight, the two are separate literals and can drift apart. Nothing
 * ties a Seed to one builder: Obsidian passes its single seed through toDark for both its light
 * and dark slots, so that theme never gets light-scheme defaults for the roles not set here.
 */
private fun toDark(s: Seed): ColorScheme = darkColorScheme(
  primary = s.primary, onPrimary = s.onPrimary,
  primaryContainer = s.primaryContainer, onPrimaryContainer = s.onPrimaryContainer,
  secondary = s.accent, onSecondary = s.onAccent,
  secondaryContainer = s.accentContainer, onSecondaryContainer = s.onAccentContainer,
  tertiary = s.tertiary, onTertiary = s.onTertiary,
  tertiaryContainer = s.tertiaryContainer, onTertiaryContainer = s.onTertiaryContainer,
  background = s.background, onBackground = s.onBackground,
  surface = s.surface, onSurface = s.onBackground,
  surfaceVariant = s.surfaceVariant, onSurfaceVariant = s.onSurfaceVariant,
  error = Color(0xFFF2B8B5),
  onError = Color(0xFF601410), outline = s.outline,
  outlineVariant = s.outlineVariant,
)

/** Builds the app-specific colours; the green and red status tones are picked by [dark]. */
private fun extras(
  gold: Color, goldDim: Color, dark: Boolean,
  flame: Color, sheenStart: Color, sheenEnd: Color,
) = QuizzieColors(
  gold, goldDim,
  Color(if (dark) 0xFF81C784 else 0xFF2E7D32),
  Color(if (dark) 0xFFF2B8B5 else 0xFFB3261E),
  flame, sheenStart, sheenEnd,
)

// ── GILDED ───────────────────────────────────────────────────────────────────

private val GildedLightSeed = Seed(
  primary = Color(0xFF6D28D9), onPrimary = Color.White,
  primaryContainer = Color(0xFFE9DDFF), onPrimaryContainer = Color(0xFF23005C),
  accent = Color(0xFFC9A227), onAccent = Color(0xFF231B00),
  accentContainer = Color(0xFFF8E8B0), onAccentContainer = Color(0xFF241A00),
  tertiary = Color(0xFF9333EA), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFF2DAFF), onTertiaryContainer = Color(0xFF2E004E),
  background = Color(0xFFFAF7FF), onBackground = Color(0xFF1D1729),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFEFE7FB),
  onSurfaceVariant = Color(0xFF4A4258),
  outline = Color(0xFF7B7189), outlineVariant = Color(0xFFCCC2DC),
)

/**
 * Dark half of Gilded. Its container pairs mirror the light seed: onPrimaryContainer here is the
 * light primaryContainer value, onAccentContainer is the light accentContainer, and
 * onTertiaryContainer is the light tertiaryContainer. A container colour in one mode therefore
 * reappears as the text-on-container colour in the other. The link exists only through repeated
 * literals, so changing one seed does not update the other. The accent value is the same literal
 * as TrueGoldDark but does not reference it, so editing TrueGoldDark changes the gold extras of
 * the themes that use it without changing this scheme's secondary role.
 */
private val GildedDarkSeed = Seed(
  primary = Color(0xFFB794F6), onPrimary = Color(0xFF3B1D6E),
  primaryContainer = Color(0xFF53338A), onPrimaryContainer = Color(0xFFE9DDFF),
  accent = Color(0xFFE6C463), onAccent = Color(0xFF3B2F00),
  accentContainer = Color(0xFF554500), onAccentContainer = Color(0xFFF8E8B0),
  tertiary = Color(0xFFDDB8FF), onTertiary = Color(0xFF470A7A),
  tertiaryContainer = Color(0xFF5F2E92), onTertiaryContainer = Color(0xFFF2DAFF),
  background = Color(0xFF160F2A), onBackground = Color(0xFFE8E0F5),
  surface = Color(0xFF221838), surfaceVariant = Color(0xFF322646),
  onSurfaceVariant = Color(0xFFCCC2DC),
  outline = Color(0xFF4C3A6E), outlineVariant = Color(0xFF493D5C),
)

// ── EMERALD ──────────────────────────────────────────────────────────────────

private val EmeraldLightSeed = Seed(
  primary = Color(0xFF047857), onPrimary = Color.White,
  primaryContainer = Color(0xFFBDF2DE), onPrimaryContainer = Color(0xFF002014),
  accent = Color(0xFFC9A227), onAccent = Color(0xFF231B00),
  accentContainer = Color(0xFFF8E8B0), onAccentContainer = Color(0xFF241A00),
  tertiary = Color(0xFF0E7490), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFC7EDF7), onTertiaryContainer = Color(0xFF001F26),
  background = Color(0xFFF5FBF8), onBackground = Color(0xFF17211C),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFE2EFE8),
  onSurfaceVariant = Color(0xFF404944),
  outline = Color(0xFF6F7973), outlineVariant = Color(0xFFC0CCC5),
)

/**
 * Dark half of Emerald, mirrored the same way as Gilded: onPrimaryContainer repeats the light
 * primaryContainer, and onTertiaryContainer repeats the light tertiaryContainer. Its four accent
 * fields are the same literals as in the Gilded, Ruby and Ivory & Ink dark seeds, and the light
 * seed's accent fields match those themes' light seeds. The secondary roles therefore look alike
 * across those four themes. Changing that shared accent means editing each seed by hand, since no
 * constant holds it.
 */
private val EmeraldDarkSeed = Seed(
  primary = Color(0xFF34D399), onPrimary = Color(0xFF003824),
  primaryContainer = Color(0xFF005238), onPrimaryContainer = Color(0xFFBDF2DE),
  accent = Color(0xFFE6C463), onAccent = Color(0xFF3B2F00),
  accentContainer = Color(0xFF554500), onAccentContainer = Color(0xFFF8E8B0),
  tertiary = Color(0xFF7BD3EC), onTertiary = Color(0xFF003641),
  tertiaryContainer = Color(0xFF004E5E), onTertiaryContainer = Color(0xFFC7EDF7),
  background = Color(0xFF0B1F1A), onBackground = Color(0xFFDEE8E2),
  surface = Color(0xFF132A23), surfaceVariant = Color(0xFF24382F),
  onSurfaceVariant = Color(0xFFBEC9C2),
  outline = Color(0xFF3A544A), outlineVariant = Color(0xFF344840),
)

// ── RUBY ─────────────────────────────────────────────────────────────────────

private val RubyLightSeed = Seed(
  primary = Color(0xFFB91C1C), onPrimary = Color.White,
  primaryContainer = Color(0xFFFFDAD6), onPrimaryContainer = Color(0xFF410002),
  accent = Color(0xFFC9A227), onAccent = Color(0xFF231B00),
  accentContainer = Color(0xFFF8E8B0), onAccentContainer = Color(0xFF241A00),
  tertiary = Color(0xFF9D174D), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFFFD9E2), onTertiaryContainer = Color(0xFF3E001D),
  background = Color(0xFFFDF7F6), onBackground = Color(0xFF231918),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFF5E1DE),
  onSurfaceVariant = Color(0xFF534341),
  outline = Color(0xFF857370), outlineVariant = Color(0xFFD8C2BE),
)

/**
 * Dark half of Ruby. Its primaryContainer is the literal that Ruby's dark extras pass as
 * sheenStart, and the light seed's primary is the light sheenStart. The same holds in every
 * two-seed theme: light sheenStart equals the light primary, and dark sheenStart equals the dark
 * primaryContainer. These are copies rather than references. A recoloured primary or
 * primaryContainer leaves the sheen on the old colour unless the matching extras call in
 * quizzieThemes is edited as well.
 */
private val RubyDarkSeed = Seed(
  primary = Color(0xFFF87171), onPrimary = Color(0xFF690005),
  primaryContainer = Color(0xFF93000A), onPrimaryContainer = Color(0xFFFFDAD6),
  accent = Color(0xFFE6C463), onAccent = Color(0xFF3B2F00),
  accentContainer = Color(0xFF554500), onAccentContainer = Color(0xFFF8E8B0),
  tertiary = Color(0xFFFFB1C8), onTertiary = Color(0xFF5E1133),
  tertiaryContainer = Color(0xFF7B2949), onTertiaryContainer = Color(0xFFFFD9E2),
  background = Color(0xFF230D0F), onBackground = Color(0xFFF2DDDB),
  surface = Color(0xFF32181A), surfaceVariant = Color(0xFF443130),
  onSurfaceVariant = Color(0xFFD8C2BE),
  outline = Color(0xFF6B4F4C), outlineVariant = Color(0xFF5D4341),
)

// ── MIDNIGHT ─────────────────────────────────────────────────────────────────

private val MidnightLightSeed = Seed(
  primary = Color(0xFF1E3A8A), onPrimary = Color.White,
  primaryContainer = Color(0xFFDBE1FF), onPrimaryContainer = Color(0xFF001355),
  accent = Color(0xFF6B7280), onAccent = Color.White,
  accentContainer = Color(0xFFE5E7EB), onAccentContainer = Color(0xFF111827),
  tertiary = Color(0xFF5B21B6), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFE9DDFF), onTertiaryContainer = Color(0xFF22005D),
  background = Color(0xFFF6F8FD), onBackground = Color(0xFF1A1B21),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFE2E6F0),
  onSurfaceVariant = Color(0xFF44464F),
  outline = Color(0xFF757780), outlineVariant = Color(0xFFC5C6D0),
)

/**
 * Dark half of Midnight, whose accent is not the gold accent shared by Gilded, Emerald, Ruby and
 * Ivory & Ink. Its extras follow the accent instead of the TrueGold constants: the dark extras
 * pass this accent value as gold, and the light extras pass the light accent as goldDim, so the
 * app's gold-named colours take this palette's tones. The container mirroring holds here too:
 * onPrimaryContainer and onTertiaryContainer repeat the light seed's primaryContainer and
 * tertiaryContainer.
 */
private val MidnightDarkSeed = Seed(
  primary = Color(0xFF93B4F8), onPrimary = Color(0xFF002B75),
  primaryContainer = Color(0xFF0F2A6D), onPrimaryContainer = Color(0xFFDBE1FF),
  accent = Color(0xFFB8C0CC), onAccent = Color(0xFF232A33),
  accentContainer = Color(0xFF3A4250), onAccentContainer = Color(0xFFDFE3EA),
  tertiary = Color(0xFFCDBDFF), onTertiary = Color(0xFF371E73),
  tertiaryContainer = Color(0xFF4F378A), onTertiaryContainer = Color(0xFFE9DDFF),
  background = Color(0xFF0A1022), onBackground = Color(0xFFE2E2EA),
  surface = Color(0xFF131A30), surfaceVariant = Color(0xFF272E42),
  onSurfaceVariant = Color(0xFFC5C6D0),
  outline = Color(0xFF3D4560), outlineVariant = Color(0xFF383F55),
)

// ── ROSE GOLD ────────────────────────────────────────────────────────────────

private val RoseGoldLightSeed = Seed(
  primary = Color(0xFFBE5985), onPrimary = Color.White,
  primaryContainer = Color(0xFFFFD9E5), onPrimaryContainer = Color(0xFF3E0021),
  accent = Color(0xFFD4A373), onAccent = Color(0xFF3F2A12),
  accentContainer = Color(0xFFF7E3CE), onAccentContainer = Color(0xFF2A1B07),
  tertiary = Color(0xFFA16207), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFFFDEA8), onTertiaryContainer = Color(0xFF271900),
  background = Color(0xFFFDF8F7), onBackground = Color(0xFF22191B),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFF4E3E7),
  onSurfaceVariant = Color(0xFF514347),
  outline = Color(0xFF837377), outlineVariant = Color(0xFFD6C2C7),
)

/**
 * Dark half of Rose Gold. As with Midnight, the gold extras track this palette. The dark accent
 * here is the dark extras' gold, and the dark extras' goldDim is also their sheenEnd. The light
 * accent is both the light extras' gold and their sheenEnd. onPrimaryContainer, onAccentContainer
 * and onTertiaryContainer repeat the light seed's three container colours, so the mirroring holds
 * for all three pairs.
 */
private val RoseGoldDarkSeed = Seed(
  primary = Color(0xFFF0A6C8), onPrimary = Color(0xFF5A1133),
  primaryContainer = Color(0xFF7A2E52), onPrimaryContainer = Color(0xFFFFD9E5),
  accent = Color(0xFFE0B589), onAccent = Color(0xFF402C15),
  accentContainer = Color(0xFF5A422A), onAccentContainer = Color(0xFFF7E3CE),
  tertiary = Color(0xFFF2C069), onTertiary = Color(0xFF3F2E00),
  tertiaryContainer = Color(0xFF5B4300), onTertiaryContainer = Color(0xFFFFDEA8),
  background = Color(0xFF241318), onBackground = Color(0xFFF0DEE2),
  surface = Color(0xFF331E25), surfaceVariant = Color(0xFF463138),
  onSurfaceVariant = Color(0xFFD6C2C7),
  outline = Color(0xFF6E5158), outlineVariant = Color(0xFF60464D),
)

// ── AURORA ───────────────────────────────────────────────────────────────────

private val AuroraLightSeed = Seed(
  primary = Color(0xFF0D9488), onPrimary = Color.White,
  primaryContainer = Color(0xFFB5F0E8), onPrimaryContainer = Color(0xFF00201C),
  accent = Color(0xFF8B5CF6), onAccent = Color.White,
  accentContainer = Color(0xFFE9DDFF), onAccentContainer = Color(0xFF23005C),
  tertiary = Color(0xFF0EA5E9), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFCBE9FB), onTertiaryContainer = Color(0xFF001E2C),
  background = Color(0xFFF4FBFA), onBackground = Color(0xFF161D1C),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFDDEAE7),
  onSurfaceVariant = Color(0xFF3F4947),
  outline = Color(0xFF6F7977), outlineVariant = Color(0xFFBFC9C6),
)

/**
 * Dark half of Aurora. Its accentContainer and onAccentContainer are the same literals as Gilded
 * dark's primaryContainer and onPrimaryContainer. Its accent is the literal that Aurora's dark
 * extras use as flame, while the light seed's accent is the light extras' sheenEnd. Aurora keeps
 * the TrueGold constants for gold, so unlike Midnight and Rose Gold, its gold extras differ from
 * its secondary role.
 */
private val AuroraDarkSeed = Seed(
  primary = Color(0xFF5EEAD4), onPrimary = Color(0xFF00382F),
  primaryContainer = Color(0xFF005046), onPrimaryContainer = Color(0xFFB5F0E8),
  accent = Color(0xFFA78BFA), onAccent = Color(0xFF3A1D6E),
  accentContainer = Color(0xFF53338A), onAccentContainer = Color(0xFFE9DDFF),
  tertiary = Color(0xFF8ED1F9), onTertiary = Color(0xFF003548),
  tertiaryContainer = Color(0xFF004D67), onTertiaryContainer = Color(0xFFCBE9FB),
  background = Color(0xFF0B1620), onBackground = Color(0xFFDDE4E7),
  surface = Color(0xFF14222E), surfaceVariant = Color(0xFF253442),
  onSurfaceVariant = Color(0xFFBFC9C6),
  outline = Color(0xFF384955), outlineVariant = Color(0xFF32424D),
)

// ── OBSIDIAN ─────────────────────────────────────────────────────────────────

private val ObsidianSeed = Seed(
  primary = Color(0xFFE6C463), onPrimary = Color(0xFF2A2200),
  primaryContainer = Color(0xFF2E2A52), onPrimaryContainer = Color(0xFFF5E5AE),
  accent = Color(0xFFD9B84F), onAccent = Color(0xFF231B00),
  accentContainer = Color(0xFF2C2A4E), onAccentContainer = Color(0xFFF8E8B0),
  tertiary = Color(0xFFAEB6E0), onTertiary = Color(0xFF1E1B36),
  tertiaryContainer = Color(0xFF2C2A4E), onTertiaryContainer = Color(0xFFDFE3FF),
  background = Color(0xFF07060D), onBackground = Color(0xFFE6E7F5),
  surface = Color(0xFF12112A), surfaceVariant = Color(0xFF1C1B38),
  onSurfaceVariant = Color(0xFFC3C4DC),
  outline = Color(0xFF44476B), outlineVariant = Color(0xFF2A2C4A),
)

// ── IVORY & INK ──────────────────────────────────────────────────────────────

private val IvoryInkLightSeed = Seed(
  primary = Color(0xFF1C1B18), onPrimary = Color.White,
  primaryContainer = Color(0xFFE8E4DA), onPrimaryContainer = Color(0xFF171613),
  accent = Color(0xFFC9A227), onAccent = Color(0xFF231B00),
  accentContainer = Color(0xFFF8E8B0), onAccentContainer = Color(0xFF241A00),
  tertiary = Color(0xFF6B675C), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFE4E0D4), onTertiaryContainer = Color(0xFF201E18),
  background = Color(0xFFFAF7F0), onBackground = Color(0xFF1E1D19),
  surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFEFEBE1),
  onSurfaceVariant = Color(0xFF4C4A42),
  outline = Color(0xFF7E7B70), outlineVariant = Color(0xFFD5D1C5),
)

/**
 * Dark half of Ivory & Ink, where the mirroring between seeds is looser. The dark primary repeats
 * the light primaryContainer, but onPrimaryContainer and onTertiaryContainer have their own values
 * rather than copies of the light containers. onAccentContainer still repeats the light
 * accentContainer. Nothing in this file checks these pairings, so any pair can be changed
 * independently. The dark extras' sheenEnd repeats this theme's light tertiary value, so
 * recolouring that tertiary leaves the dark sheen unchanged.
 */
private val IvoryInkDarkSeed = Seed(
  primary = Color(0xFFE8E4DA), onPrimary = Color(0xFF2E2C26),
  primaryContainer = Color(0xFF44423A), onPrimaryContainer = Color(0xFFEDE9DF),
  accent = Color(0xFFE6C463), onAccent = Color(0xFF3B2F00),
  accentContainer = Color(0xFF554500), onAccentContainer = Color(0xFFF8E8B0),
  tertiary = Color(0xFFC9C5B8), onTertiary = Color(0xFF32302A),
  tertiaryContainer = Color(0xFF4A4840), onTertiaryContainer = Color(0xFFE6E2D6),
  background = Color(0xFF191813), onBackground = Color(0xFFEAE7DE),
  surface = Color(0xFF24231D), surfaceVariant = Color(0xFF34332B),
  onSurfaceVariant = Color(0xFFD0CCC0),
  outline = Color(0xFF57554B), outlineVariant = Color(0xFF44433B),
)

// ── The themes ───────────────────────────────────────────────────────────────

/** Gold used as the action colour on light themes. */
private val TrueGoldLight = Color(0xFFC9A227)

/** Gold used as the action colour on dark themes. */
private val TrueGoldDark = Color(0xFFE6C463)

/** All selectable themes. */
val quizzieThemes: List<ThemeSpec> = listOf(
  // 0 ── GILDED ────────────────────────────────────────────────────────────────
  ThemeSpec(
    id = "gilded",
    name = "Gilded",
    minLevel = 1,
    light = toLight(GildedLightSeed),
    dark = toDark(GildedDarkSeed),
    extrasLight = extras(
      gold = TrueGoldLight, goldDim = Color(0xFF9A7B1C), dark = false,
      flame = Color(0xFFE65100), sheenStart = Color(0xFF6D28D9), sheenEnd = Color(0xFF9333EA),
    ),
    extrasDark = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFFFF9E5C), sheenStart = Color(0xFF53338A), sheenEnd = Color(0xFF7C3AED),
    ),
  ),

  // 1 ── EMERALD ───────────────────────────────────────────────────────────────
  ThemeSpec(
    id = "emerald",
    name = "Emerald",
    minLevel = 3,
    light = toLight(EmeraldLightSeed),
    dark = toDark(EmeraldDarkSeed),
    extrasLight = extras(
      gold = TrueGoldLight, goldDim = Color(0xFF9A7B1C), dark = false,
      flame = Color(0xFFE65100), sheenStart = Color(0xFF047857), sheenEnd = Color(0xFF0E9F6E),
    ),
    extrasDark = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFFFF9E5C), sheenStart = Color(0xFF005238), sheenEnd = Color(0xFF0E9F6E),
    ),
  ),

  // 2 ── RUBY ──────────────────────────────────────────────────────────────────
  ThemeSpec(
    id = "ruby",
    name = "Ruby",
    minLevel = 5,
    light = toLight(RubyLightSeed),
    dark = toDark(RubyDarkSeed),
    extrasLight = extras(
      gold = TrueGoldLight, goldDim = Color(0xFF9A7B1C), dark = false,
      flame = Color(0xFFE65100), sheenStart = Color(0xFFB91C1C), sheenEnd = Color(0xFFE11D48),
    ),
    extrasDark = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFFFF9E5C), sheenStart = Color(0xFF93000A), sheenEnd = Color(0xFFE11D48),
    ),
  ),

  // 3 ── MIDNIGHT ──────────────────────────────────────────────────────────────
  ThemeSpec(
    id = "midnight",
    name = "Midnight",
    minLevel = 8,
    light = toLight(MidnightLightSeed),
    dark = toDark(MidnightDarkSeed),
    extrasLight = extras(
      gold = Color(0xFF8E9AAB), goldDim = Color(0xFF6B7280), dark = false,
      flame = Color(0xFF0284C7), sheenStart = Color(0xFF1E3A8A), sheenEnd = Color(0xFF5B21B6),
    ),
    extrasDark = extras(
      gold = Color(0xFFB8C0CC), goldDim = Color(0xFF8E99A8), dark = true,
      flame = Color(0xFF7DD3FC), sheenStart = Color(0xFF0F2A6D), sheenEnd = Color(0xFF4F378A),
    ),
  ),

  // 4 ── ROSE GOLD ─────────────────────────────────────────────────────────────
  ThemeSpec(
    id = "rosegold",
    name = "Rose Gold",
    minLevel = 12,
    light = toLight(RoseGoldLightSeed),
    dark = toDark(RoseGoldDarkSeed),
    extrasLight = extras(
      gold = Color(0xFFD4A373), goldDim = Color(0xFFA87F4F), dark = false,
      flame = Color(0xFFE65100), sheenStart = Color(0xFFBE5985), sheenEnd = Color(0xFFD4A373),
    ),
    extrasDark = extras(
      gold = Color(0xFFE0B589), goldDim = Color(0xFFB98F62), dark = true,
      flame = Color(0xFFFF9E5C), sheenStart = Color(0xFF7A2E52), sheenEnd = Color(0xFFB98F62),
    ),
  ),

  // 5 ── AURORA ────────────────────────────────────────────────────────────────
  ThemeSpec(
    id = "aurora",
    name = "Aurora",
    minLevel = 16,
    light = toLight(AuroraLightSeed),
    dark = toDark(AuroraDarkSeed),
    extrasLight = extras(
      gold = TrueGoldLight, goldDim = Color(0xFF9A7B1C), dark = false,
      flame = Color(0xFF7C3AED), sheenStart = Color(0xFF0D9488), sheenEnd = Color(0xFF8B5CF6),
    ),
    extrasDark = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFFA78BFA), sheenStart = Color(0xFF005046), sheenEnd = Color(0xFF7C3AED),
    ),
  ),

  // 6 ── OBSIDIAN ──────────────────────────────────────────────────────────────
  // The dark scheme is used for both modes.
  ThemeSpec(
    id = "obsidian",
    name = "Obsidian",
    minLevel = 1,
    light = toDark(ObsidianSeed),
    dark = toDark(ObsidianSeed),
    extrasLight = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFF9FB0FF), sheenStart = Color(0xFF1C1B38), sheenEnd = Color(0xFF3A3A66),
    ),
    extrasDark = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFF9FB0FF), sheenStart = Color(0xFF1C1B38), sheenEnd = Color(0xFF3A3A66),
    ),
    premium = true,
  ),

  // 7 ── IVORY & INK ───────────────────────────────────────────────────────────
  ThemeSpec(
    id = "ivoryink",
    name = "Ivory & Ink",
    minLevel = 1,
    light = toLight(IvoryInkLightSeed),
    dark = toDark(IvoryInkDarkSeed),
    extrasLight = extras(
      gold = TrueGoldLight, goldDim = Color(0xFF9A7B1C), dark = false,
      flame = Color(0xFFB45309), sheenStart = Color(0xFF1C1B18), sheenEnd = Color(0xFF4A4842),
    ),
    extrasDark = extras(
      gold = TrueGoldDark, goldDim = Color(0xFFB89A45), dark = true,
      flame = Color(0xFFFCD34D), sheenStart = Color(0xFF44423A), sheenEnd = Color(0xFF6B675C),
    ),
    premium = true,
  ),
)

/** Resolves a theme by id, or the first theme if the id is unknown. */
fun themeById(id: String): ThemeSpec = quizzieThemes.firstOrNull { it.id == id } ?: quizzieThemes.first()
