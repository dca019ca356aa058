/*
 * Shows the daily challenge screen: it fetches the player's daily status from the meta repository,
 * then renders an error with a retry button, a loading spinner, or a card and today's leaderboard.
 * The fetch runs in an effect keyed on a counter, so bumping the counter repeats the request. Back
 * and play navigation are left to the caller's callbacks.
 */
package app.baseline.ui.meta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.DailyStatusResponse
import app.baseline.ui.components.ConfettiOverlay
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.signatureById
import app.baseline.ui.theme.themeById
import app.baseline.util.ApiResult

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DailyScreen(onBack: () -> Unit, onPlay: () -> Unit) {
    // Stays null until the first successful fetch. A later failure does not clear it.
    var status by remember { mutableStateOf<DailyStatusResponse?>(null) }
    // Error wins over status in the branch below, so a failed retry shows its message even if an
    // older status is still held.
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the effect key: each increment cancels and reruns the fetch.
    var refresh by remember { mutableIntStateOf(0) }
    // Runs once on first composition with key 0, then again after every retry click.
    LaunchedEffect(refresh) {
        // Success stores the data and clears the error, which is what moves the screen out of the
        // error branch. Error replaces the message and leaves status as it was.
        when (val result = ServiceLocator.metaRepository.dailyStatus()) {
            is ApiResult.Success -> { status = result.data; error = null }
            is ApiResult.Error -> error = result.message
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text("📅 Daily Challenge") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }) },
    ) { padding ->
        // Once the board has entries, confetti runs in the colours of the top entry's flourish theme.
        status?.takeIf { it.board.isNotEmpty() }?.topFlourishTheme?.let { themeId ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The theme id chosen by the top entry selects both the palette (three
                // light-extras colours for the confetti) and, through signatureById, the particle
                // style.
                val theme = themeById(themeId)
                ConfettiOverlay(
                    visible = true, colors = listOf(theme.extrasLight.gold, theme.extrasLight.sheenStart, theme.extrasLight.sheenEnd),
                    style = signatureById(themeId).particles,
                )
            }
        }
        when {
            // Checked before status, so a stored status never hides a fetch failure.
            error != null -> Column(
                Modifier.padding(padding).fillMaxSize().padding(24.dp), Arrangement.Center,
                Alignment.CenterHorizontally,
            ) {
                // Delegated local properties cannot be smart-cast, so the non-null check above
                // still needs the assertion here.
                Text(error!!)
                Spacer(Modifier.height(12.dp))
                // Error is not reset before the new fetch, so the message and button stay visible
                // until the result arrives. There is no spinner on retry.
                Button(onClick = { refresh++ }) { Text("Again") }
            }
            // Reached only before the first result, when both status and error are null.
            status == null -> Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = QuizzieTheme.colors.gold)
            }
            else -> {
                // The when above reaches this branch only when error is null and status is
                // non-null; status is read once into loadedStatus so the whole card renders from one
                // snapshot.
                val loadedStatus = status!!
                Column(Modifier.padding(padding).fillMaxSize().padding(20.dp)) {
                    Card(shape = RoundedCornerShape(20.dp), modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Ten questions. Same for everyone. Once a day.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge)
                            // A streak of zero or less shows no streak line.
                            if (loadedStatus.yourStreak > 0) {
                                Text("📅 ${loadedStatus.yourStreak}-day streak", fontWeight = FontWeight.Bold,
                                    color = QuizzieTheme.colors.streakFlame, style = MaterialTheme.typography.titleMedium)
                            }
                            Spacer(Modifier.height(4.dp))
                            // Once played is true the play button is replaced by a notice, so this
                            // screen offers no second start.
                            if (loadedStatus.played) {
                                Text("You've played today — come back tomorrow ✓", fontWeight = FontWeight.Bold,
                                    color = QuizzieTheme.colors.success, style = MaterialTheme.typography.titleMedium)
                            } else {
                                Button(onClick = onPlay, modifier = Modifier.fillMaxWidth().height(52.dp),
                                    shape = RoundedCornerShape(26.dp)) { Text("Play today's challenge") }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text("Today's board", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // An empty board shows this prompt, and the confetti above stays hidden
                    // because it needs at least one entry.
                    if (loadedStatus.board.isEmpty()) {
                        Text("Nobody has played yet today — set the pace!", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Rows are keyed by rank, so ranks must be unique within the board,
                            // since LazyColumn rejects duplicate keys. The metric assumes ten
                            // questions: correctCount 7 and xpEarned 140 give "7/10 · 140 XP".
                            // Assisted entries get a buoy after the name, and the viewer's own row
                            // is highlighted.
                            items(loadedStatus.board, key = { it.rank }) { e ->
                                BoardRow(
                                    rank = e.rank,
                                    name = if (e.assisted) "${e.displayName} 🛟" else e.displayName,
                                    metric = "${e.correctCount}/10 · ${e.xpEarned} XP",
                                    highlighted = e.isYou,
                                    title = e.title,
                                    frame = e.frame,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
