/*
 * Renders the home hub from a HomeViewModel's state flow and from settings flows read directly off
 * ServiceLocator.settingsStore, and turns taps into calls to the navigation callbacks the caller
 * supplies. HomeScreen stacks a themed backdrop under a transparent Scaffold. The scrolling column
 * holds the player card or a loading skeleton, the Play button, the mode cards and an optional
 * update card. PlayMenuSheet is overlaid while a local flag is set. Choosing a mode in the sheet
 * closes it, saves the mode to the settings store so the next opening can mark it as last played,
 * and then calls the matching callback. The private composables below take plain values, read the
 * theme's colors and signature, and pass clicks back up through lambdas.
 */
package app.baseline.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ProfileUserDto
import app.baseline.ui.components.OdometerText
import app.baseline.ui.components.PlayerCard
import app.baseline.ui.components.ShimmerBox
import app.baseline.ui.components.TintedEmoji
import app.baseline.ui.components.themedOptionDecor
import app.baseline.ui.home.HomeViewModel
import app.baseline.ui.theme.OptionRule
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors
import app.baseline.update.UpdateInfo

import java.time.LocalTime

import kotlinx.coroutines.launch

/**
 * Home hub: the player card, the Play button that opens a mode sheet,
 * and the mode cards underneath.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    userName: String?,
    updateInfo: UpdateInfo?,
    onUpdate: () -> Unit,
    onOpenSettings: () -> Unit,
    onPlayRound: () -> Unit,
    onPlayEndless: () -> Unit,
    onNeedsOnboarding: () -> Unit,
    onOpenAchievements: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenDaily: () -> Unit,
    onOpenEmporium: () -> Unit,
    onOpenFixit: () -> Unit,
    onOpenChallenges: () -> Unit,
    onOpenLeaderboards: () -> Unit,
    onOpenParty: () -> Unit,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.factory),
) {
    // Each emission of the view model's state recomposes the screen. profile and user stay null
    // until a profile arrives, and that null decides between the player card and the skeleton
    // below.
    val state by viewModel.state.collectAsState()
    val profile = state.profile
    val user = profile?.user
    // Scope bound to this composition, needed because the sheet's onSelect handler is not a
    // suspend context but must call the suspending setLastPlayMode.
    val scope = rememberCoroutineScope()

    // Held with remember, not rememberSaveable, so the sheet's open state is lost if this
    // composition is recreated, for example on a configuration change.
    var showPlaySheet by remember { mutableStateOf(false) }
    // The mode last chosen from the sheet, flagged "Last played" there.
    val lastMode by ServiceLocator.settingsStore.lastPlayMode
        .collectAsState(initial = "round")

    // Fetch the profile when Home enters composition.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so refresh runs once each time Home enters composition, not on every
        // recomposition; leaving Home and coming back triggers a fresh fetch.
        viewModel.refresh()
    }

    // Route to onboarding whenever the view model asks for it.
    LaunchedEffect(Unit) {
        // collect suspends for as long as this effect lives, so the listener stays active until
        // Home leaves composition; every emission calls onNeedsOnboarding once, and the emitted
        // value itself is ignored.
        viewModel.needsOnboarding.collect { onNeedsOnboarding() }
    }

    // The Box layers the backdrop beneath the Scaffold; matchParentSize sizes the backdrop to the
    // Box without letting it influence the Box's own measurement.
    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        // The transparent containerColor passed below is what lets the ThemedBackdrop show through
        // behind the bar and the content.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Quizzie") },
                    actions = {
                        if (user != null) GiltChip(gilt = user.gilt)
                        val pending = state.profile?.pendingChallenges ?: 0
                        IconButton(onClick = onOpenChallenges) {
                            // The count falls back to 0 while the profile is null or has no
                            // pending count, and the badge only renders for a positive value, so
                            // none appears before the profile loads.
                            BadgedBox(
                                badge = { if (pending > 0) Badge { Text("$pending") } },
                            ) { Icon(Icons.Default.People, contentDescription = "Challenges") }
                        }
                        IconButton(onClick = onOpenEmporium) {
                            Icon(Icons.Default.Storefront, contentDescription = "Emporium")
                        }
                        IconButton(onClick = onOpenAchievements) {
                            Icon(Icons.Default.EmojiEvents, contentDescription = "Achievements")
                        }
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Default.Settings, contentDescription = "Settings")
                        }
                    },
                    colors = backdropBarColors(),
                )
            },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // `remember` keeps the hour fixed across recompositions.
                val evening = remember { LocalTime.now().hour >= 20 }
                // Starts as an empty map until the store emits, so every equipped lookup below
                // returns null on the first frames and PlayerCard receives its defaults.
                val equipped by ServiceLocator.settingsStore.equipped.collectAsState(initial = emptyMap())
                // Used only when nothing is equipped under "cardTheme"; the "gilded" initial value
                // applies just until the store's first emission.
                val themeId by ServiceLocator.settingsStore.themeId.collectAsState(initial = "gilded")
                // The frame prefers the "cardFrame" slot and falls back to "frame". For the
                // subtitle, a specialistTopic named History gives "⭐ History · tap for your stats
                // ›"; with no topic, listOfNotNull drops the null and only "tap for your stats ›"
                // remains.
                if (user != null) {
                    // The player's cosmetic card with the equipped title, frame and theme;
                    // tapping it opens the stats.
                    PlayerCard(
                        name = user.displayName,
                        modifier = Modifier.fillMaxWidth(),
                        number = user.level,
                        quote = equipped["title"],
                        frame = equipped["cardFrame"]
                            ?: equipped["frame"],
                        themeId = equipped["cardTheme"] ?: themeId,
                        cardBack = equipped["cardback"],
                        // The specialism, once picked, leads the nudge line.
                        subtitle = listOfNotNull(user.specialistTopic?.name?.let { "⭐ $it" }, "tap for your stats ›").joinToString(" · "),
                        onClick = onOpenStats,
                    )
                } else {
                    // The skeleton shows only while state.loading is true; with no user and
                    // loading false, this slot stays empty.
                    if (state.loading) LevelCardSkeleton()
                }

                // Only flips the flag; the sheet itself is composed at the end of the outer Box so
                // that it sits above the Scaffold.
                PlayCta(lastMode = lastMode, onClick = { showPlaySheet = true })

                // The streak text needs a positive dailyStreak, so a streak of 3 reads "Same ten
                // for everyone · 3-day streak". The highlight needs dailyPlayed to equal false
                // exactly, and evening is fixed when first remembered, so passing 8pm while Home
                // stays composed does not switch it on.
                ModeCard(
                    icon = Icons.Default.CalendarToday,
                    title = "Daily Challenge",
                    subtitle = if (user != null && user.dailyStreak > 0)
                        "Same ten for everyone · ${user.dailyStreak}-day streak"
                    else "Same ten questions for everyone, once a day.",
                    enabled = true,
                    onClick = onOpenDaily,
                    // From 8pm, highlight the daily if it hasn't been played today.
                    selected = evening && state.dailyPlayed == false,
                )
                // Shown unconditionally and never selected, so it never gets the pulsing border.
                ModeCard(
                    icon = Icons.Default.Leaderboard,
                    title = "Leaderboards",
                    subtitle = "Top players overall, and who's sharpest in each subject.",
                    enabled = true,
                    onClick = onOpenLeaderboards,
                )
                // A missing profile counts as zero, which hides the fix-it card entirely.
                val fixitCount = state.profile?.fixitCount ?: 0
                if (fixitCount > 0) {
                    // The wording follows the count: 1 gives "1 flagged question needs mending…"
                    // and 3 gives "3 flagged questions need mending…". Because selected is true,
                    // this card pulses whenever it is shown.
                    ModeCard(
                        icon = Icons.Default.Build,
                        title = "Fix-it queue",
                        subtitle = if (fixitCount == 1) "1 flagged question needs mending — earn bonus XP."
                        else "$fixitCount flagged questions need mending — earn bonus XP.",
                        enabled = true,
                        onClick = onOpenFixit,
                        selected = true,
                    )
                }
                // Appears only when the caller passes a non-null updateInfo; the button just
                // forwards to onUpdate.
                if (updateInfo != null) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("An update is available", style = MaterialTheme.typography.titleMedium)
                            // Shows the raw versionCode number from UpdateInfo rather than a
                            // formatted version name.
                            Text("Version ${updateInfo.versionCode} is ready to install.")
                            Button(onClick = onUpdate) { Text("Update") }
                        }
                    }
                }
                // Adds 8dp below the last card on top of the column's 14dp spacing, giving extra
                // room at the end of the scroll.
                Spacer(Modifier.height(8.dp))
            }
        }

        // Placed outside the Scaffold but inside the Box so that, while the flag is true, it
        // overlays the whole screen.
        if (showPlaySheet) {
            // onSelect closes the sheet first, then launches the store write without awaiting it,
            // then navigates, so navigation never waits on storage. A mode outside the four
            // handled names is still stored, but no callback runs for it. "challenge" goes to the
            // same screen as the top bar's Challenges icon.
            PlayMenuSheet(
                lastMode = lastMode,
                onDismiss = { showPlaySheet = false },
                onSelect = { mode ->
                    showPlaySheet = false
                    // Store the choice for the sheet's "Last played" mark.
                    scope.launch { ServiceLocator.settingsStore.setLastPlayMode(mode) }
                    when (mode) {
                        "endless" -> onPlayEndless()
                        "party" -> onOpenParty()
                        "round" -> onPlayRound()
                        "challenge" -> onOpenChallenges()
                    }
                },
            )
        }
    }
}

// The headline Play button on the theme's sheen gradient; opens the mode sheet.
@Composable
private fun PlayCta(lastMode: String, onClick: () -> Unit) {
    // The whole Card is the click target. Card clips its content to its large shape, so the
    // gradient Box inside follows the rounded corners.
    val colors = QuizzieTheme.colors
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(colors.sheenStart, colors.sheenEnd))),
        ) {
            Row(
                modifier = Modifier.padding(24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // weight(1f) gives the text column all of the width left over, which pins the
                // circular play badge to the right edge at its natural size.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Play",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(
                        "Round · Endless · Challenge · Party",
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The icon's 16dp padding around its 36dp size makes the gold circle 68dp across.
                Surface(shape = CircleShape, color = colors.gold) {
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = colors.onGold,
                        modifier = Modifier.padding(16.dp).size(36.dp),
                    )
                }
            }
        }
    }
}

/**
 * One row of the play sheet. mode is the key passed to onSelect, compared with lastMode and
 * matched by HomeScreen's when; a non-null emoji replaces the icon.
 */
private data class PlayOption(
    val mode: String,
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val emoji: String? = null,
)

/**
 * The list order is the order shown in the sheet. Each mode string must match a branch in
 * HomeScreen's when and the value stored as the last play mode, or the row neither navigates nor
 * gets marked.
 */
private val PlayOptions = listOf(
    PlayOption(
        mode = "round",
        icon = Icons.Default.PlayArrow,
        title = "Round of 10",
        subtitle = "Ten questions on any topic you fancy.",
    ),
    PlayOption(
        mode = "endless",
        icon = Icons.Default.AllInclusive,
        title = "Endless",
        subtitle = "How long can you keep the streak alive?",
    ),
    PlayOption(
        mode = "challenge",
        icon = Icons.Default.PlayArrow,
        title = "Challenge",
        subtitle = "Duel a friend and take their crown.",
        emoji = "💪",
    ),
    PlayOption(
        mode = "party",
        icon = Icons.Default.Tv,
        title = "Party Night 🎉",
        subtitle = "Questions on the telly, answers on your phones.",
    ),
)

/** Bottom sheet listing the play modes; the last-played one is marked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayMenuSheet(lastMode: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    /**
     * ModalBottomSheet calls onDismiss when the user swipes it down or taps outside; HomeScreen
     * then clears its flag. Selecting a row does not close the sheet by itself either, because the
     * caller removes it from composition.
     */
    val colors = QuizzieTheme.colors
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "How would you like to play?",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // The modes are distinct, so at most one row matches lastMode. Because HomeScreen's
            // initial value is "round", Round of 10 is marked before the store emits.
            PlayOptions.forEach { opt ->
                val isLast = opt.mode == lastMode
                // The last-played mode gets a gold border.
                Card(
                    onClick = { onSelect(opt.mode) },
                    modifier = Modifier.fillMaxWidth(),
                    border = if (isLast) BorderStroke(1.5.dp, colors.gold) else null,
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Among the current options only Challenge has an emoji, so it is the only
                        // row drawn with TintedEmoji instead of its icon.
                        if (opt.emoji != null) {
                            TintedEmoji(
                                emoji = opt.emoji,
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        } else {
                            Icon(
                                opt.icon,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                opt.title,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                opt.subtitle,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Placed after the weighted column so the label sits at the far right of
                        // the marked row.
                        if (isLast) {
                            Text(
                                "Last played",
                                color = colors.goldDim,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Gilt balance chip shown in the top bar. */
@Composable
private fun GiltChip(gilt: Int) {
    // A pill-shaped chip: a gold glyph followed by the balance passed to OdometerText, both in the
    // bold labelLarge style so they line up.
    val colors = QuizzieTheme.colors
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("✦", color = colors.gold, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            OdometerText(value = gilt, style = MaterialTheme.typography.labelLarge, weight = FontWeight.Bold)
        }
    }
}

/** Placeholder in the level card's shape while the profile loads. */
@Composable
private fun LevelCardSkeleton() {
    // Matches LevelCard's layout (20dp padding, an 84dp circle, 20dp gap) so the layout keeps the
    // same shape when the content arrives; the bars take 40%, 60% and 30% of the width available
    // to the column.
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ShimmerBox(Modifier.size(84.dp), CircleShape) // the ring
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ShimmerBox(Modifier.fillMaxWidth(0.4f).height(20.dp))
                ShimmerBox(Modifier.fillMaxWidth(0.6f).height(14.dp))
                ShimmerBox(Modifier.fillMaxWidth(0.3f).height(10.dp))
            }
        }
    }
}

/**
 * Level ring around the level number, the XP into the current level against
 * what the next level needs, and the lifetime XP total.
 */
@Composable
private fun LevelCard(user: ProfileUserDto, onClick: () -> Unit) {
    // The ring's target is xpIntoLevel / xpForNextLevel, so 150 of 600 gives 0.25. The zero check
    // avoids a float divide that would give Infinity or NaN. animateFloatAsState starts at its
    // first target, so only later changes animate, over 900ms.
    val colors = QuizzieTheme.colors
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Animate the ring toward the current progress; a zero requirement shows it full.
            val ringProgress by animateFloatAsState(
                targetValue = if (user.xpForNextLevel == 0) 1f
                else user.xpIntoLevel.toFloat() / user.xpForNextLevel,
                animationSpec = tween(900),
                label = "levelRing",
            )
            Box(Modifier.size(84.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    progress = { ringProgress },
                    modifier = Modifier.fillMaxSize(),
                    strokeWidth = 7.dp,
                    color = colors.gold,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
                Text(
                    text = "${user.level}",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Level ${user.level}",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Top alignment lines the animated number up with the static tail, for example
                // "150 / 600 XP to level 5" at level 4.
                Row(verticalAlignment = Alignment.Top) {
                    OdometerText(
                        value = user.xpIntoLevel,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        " / ${user.xpForNextLevel} XP to level ${user.level + 1}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The lifetime total uses the same odometer as the progress number, with the
                // suffix handed to OdometerText rather than drawn as a separate Text.
                OdometerText(
                    value = user.totalXp,
                    suffix = " XP all time",
                    style = MaterialTheme.typography.labelMedium,
                    weight = FontWeight.Bold,
                    color = colors.goldDim,
                )
            }
        }
    }
}

/**
 * A full-width, clickable mode row whose shape and decoration come from the theme signature. The
 * glow transition runs on every card, but its alpha is only applied when selected. It goes from
 * 0.25 to 0.7 in 1600ms and back again, so a full pulse takes 3200ms. The rule color is onSurface
 * at alpha 0.28 for HAIRLINE rules and 0.15 for all others. The seed is the title's hash, so a
 * given card passes the same seed on every composition.
 */
@Composable
private fun ModeCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    // Adds a pulsing gold border.
    selected: Boolean = false,
) {
    val colors = QuizzieTheme.colors
    val sig = QuizzieTheme.signature
    val decorShadow = MaterialTheme.colorScheme.onSurface
    // Pulsing alpha for the selected card's gold border.
    val glow = rememberInfiniteTransition(label = "glow").animateFloat(
        0.25f, 0.7f,
        infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "glowAlpha",
    ).value
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().themedOptionDecor(
            rule = sig.optionRule,
            handInked = sig.handInked,
            ruleColor = decorShadow.copy(alpha = if (sig.optionRule == OptionRule.HAIRLINE) 0.28f else 0.15f),
            inkColor = decorShadow.copy(alpha = 0.85f), seed = title.hashCode(),
        ),
        enabled = enabled,
        shape = sig.optionShape,
        border = if (selected) BorderStroke(1.5.dp, colors.gold.copy(alpha = glow)) else null,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon is drawn muted at 60% alpha when disabled, but every ModeCard call in
            // HomeScreen passes enabled = true.
            Icon(
                icon,
                contentDescription = null,
                tint = if (enabled) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
