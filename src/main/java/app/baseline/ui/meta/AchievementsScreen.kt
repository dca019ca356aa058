/*
 * Shows the whole achievement catalogue as a scrollable list and lets the user wear an unlocked
 * achievement as their title. AchievementsScreen loads the list from the meta repository in a
 * LaunchedEffect keyed on a retry counter, then shows one of three states: an error with a retry
 * button, a spinner while the list is still null, or the list itself. It also collects the
 * equipped map from the settings store to mark the worn card, and sends wear or remove requests to
 * the profile repository in a coroutine scope tied to the screen. AchievementCard draws one entry,
 * dimming locked ones and adding a progress bar when counts are known.
 */
package app.baseline.ui.meta

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ShelfAchievementDto
import app.baseline.ui.components.achievementMedallion
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/**
 * The shelf of honours — every milestone in the catalogue, with its name and the way of getting
 * it. What you've unlocked can be worn as your title on the boards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AchievementsScreen(onBack: () -> Unit) {
    // Null means the first load has not finished yet, which is what selects the spinner branch
    // below.
    var achievements by remember { mutableStateOf<List<ShelfAchievementDto>?>(null) }
    // Only a successful load clears this, so once set it keeps the error view up through a retry
    // until that retry succeeds.
    var loadError by remember { mutableStateOf<String?>(null) }
    var retryCount by remember { mutableIntStateOf(0) }

    // The empty initial map makes wornTitle null until the store first emits, so no card is marked
    // as worn on the first frames.
    val equipped by ServiceLocator.settingsStore.equipped.collectAsState(initial = emptyMap())
    // The worn title is stored as an achievement key under "titleKey" and matched against each
    // card's key.
    val wornTitle = equipped["titleKey"]
    // This scope is cancelled when the screen leaves composition, which also cancels an equip
    // request still in flight.
    val scope = rememberCoroutineScope()

    // Re-fetch whenever the count changes — the "Try again" button bumps it.
    LaunchedEffect(retryCount) {
        // An error leaves any earlier list in place, but the error branch is checked first, so the
        // error view still replaces it.
        when (val result = ServiceLocator.metaRepository.achievements()) {
            is ApiResult.Success -> {
                achievements = result.data
                loadError = null
            }
            is ApiResult.Error -> loadError = result.message
        }
    }

    // Every branch applies the Scaffold's inner padding first, so nothing is drawn under the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Achievements") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        when {
            // Branch order matters: the error check comes before the null check, so a failed first
            // load shows the error rather than spinning forever.
            loadError != null -> Column(
                modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The `!!` is needed because a delegated var cannot be smart-cast after the null
                // check, though the check above makes it non-null here.
                Text(loadError!!)
                Spacer(Modifier.height(12.dp))
                // Bumping the counter is the only way to restart the LaunchedEffect above; the
                // counter's value itself does not matter.
                Button(onClick = { retryCount += 1 }) { Text("Try again") }
            }
            achievements == null -> Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = QuizzieTheme.colors.gold)
            }
            else -> {
                // Counts unlocked entries for the header, for example 3 unlocked out of 10 gives
                // "3 of 10 unlocked".
                val earned = achievements!!.count { it.unlocked }
                LazyColumn(
                    modifier = Modifier.padding(padding).fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The header is a single keyless item placed ahead of the keyed achievement
                    // rows.
                    item {
                        Text(
                            "$earned of ${achievements!!.size} unlocked",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = QuizzieTheme.colors.goldDim,
                        )
                        Text(
                            "Anything you've unlocked can be worn as your title on the boards.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    // Compose requires these keys to be unique within the list, so two
                    // achievements with the same key would make the list throw.
                    items(achievements!!, key = { it.key }) { achievement ->
                        AchievementCard(
                            achievement = achievement,
                            isEquipped = wornTitle == achievement.key,
                            onWear = {
                                scope.launch {
                                    // Toggle: tapping the worn title again takes it off.
                                    val nextKey = if (equipped["titleKey"] == achievement.key) null else achievement.key
                                    // The toggle reads equipped at tap time, not the wornTitle
                                    // captured when the card was composed, so two quick taps
                                    // compare against the latest equipped map. Passing null to
                                    // equip clears the title slot.
                                    ServiceLocator.profileRepository.equip("title", nextKey)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one achievement as a card. The treasure image, or the icon medallion when there is none,
 * sits on the left, with the name and description in the middle and a wear button on the right for
 * unlocked entries. isEquipped only changes the button label, and onWear is called on every tap,
 * which leaves the toggle decision to the caller.
 */
@Composable
private fun AchievementCard(
    achievement: ShelfAchievementDto,
    isEquipped: Boolean,
    onWear: () -> Unit,
) {
    val tokens = QuizzieTheme.colors
    // Unlocked cards use the secondary container colour, while locked ones use surfaceVariant at
    // 60% alpha to look faded.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (achievement.unlocked) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
        ),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The milestone's treasure — rendered in full colour when won, ghosted when still out
            // of reach. Milestones without a bespoke treasure fall back to the icon medallion.
            val treasure = achievementMedallion(achievement.key)
            if (treasure != null) {
                // For locked entries, zero saturation turns the image grey and alpha 0.35 fades it
                // further; unlocked entries use no filter and full opacity.
                Image(
                    painterResource(treasure),
                    contentDescription = null,
                    modifier = Modifier.size(52.dp),
                    alpha = if (achievement.unlocked) 1f else 0.35f,
                    colorFilter = if (achievement.unlocked) null
                        else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }),
                )
            } else {
                // In the fallback medallion, a 25% gold circle marks an unlocked entry and the
                // plain surface colour marks a locked one.
                Surface(
                    shape = CircleShape,
                    color = if (achievement.unlocked) tokens.gold.copy(alpha = 0.25f)
                        else MaterialTheme.colorScheme.surface,
                ) {
                    // The icon field is drawn as text at headline size, not loaded as an image
                    // resource.
                    Text(achievement.icon, modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.headlineSmall)
                }
            }
            Spacer(Modifier.width(14.dp))
            // The weight lets the text column take all the width left over, which keeps the wear
            // button at the card's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    achievement.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (achievement.unlocked) MaterialTheme.colorScheme.onSecondaryContainer
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    achievement.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (achievement.unlocked) MaterialTheme.colorScheme.onSecondaryContainer
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The bar appears only when the entry is locked, both counts are present and the
                // threshold is above zero, which rules out dividing by zero. For example,
                // progressCurrent 3 and threshold 10 give a bar at 0.3 with the label "3 / 10".
                if (!achievement.unlocked && achievement.progressCurrent != null &&
                    achievement.threshold != null && achievement.threshold > 0) {
                    Spacer(Modifier.height(2.dp))
                    LinearProgressIndicator(
                        progress = { achievement.progressCurrent.toFloat() / achievement.threshold },
                        modifier = Modifier.fillMaxWidth(),
                        color = tokens.goldDim,
                        trackColor = MaterialTheme.colorScheme.surface,
                    )
                    Text(
                        "${achievement.progressCurrent} / ${achievement.threshold}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Only unlocked entries get a button, so a locked achievement can never be worn from
            // this screen.
            if (achievement.unlocked) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onWear) {
                    Text(if (isEquipped) "Your title ✓" else "Wear")
                }
            }
        }
    }
}
