/*
 * Compose screens for player statistics: another player's public page, with two ways to start a
 * duel, and your own stats page. Each screen reads its view model's state and shows LoadState
 * until stats exist. It then lays the numbers out as label-and-value cards through StatGrid and
 * TopTopics. A topic duel on someone else's page goes through a dialog. Its button asks the view
 * model for topics and opens the dialog, which tracks its own topic and difficulty choice.
 * Starting the duel closes the dialog and passes the user id, topic id, topic name and difficulty
 * to the caller.
 */
package app.baseline.ui.meta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.StatsResponse
import app.baseline.data.dto.TopTopicDto
import app.baseline.data.dto.TopicDto
import app.baseline.ui.components.PlayerCard
import app.baseline.ui.theme.QuizzieTheme

/**
 * Pairs of difficulty query values and chip labels. The key, such as "hard", is what onTopicDuel
 * receives.
 */
private val Difficulties = listOf("easy" to "Easy", "normal" to "Normal", "hard" to "Hard")

/**
 * A player's public stats: level, XP, rank, accuracy, perfect rounds, best endless streak, top
 * topics and specialism. On someone else's page, two duel starts: on their specialism, or on a
 * topic and difficulty you choose.
 */
@Composable
fun PlayerStatsScreen(
    userId: String,
    onBack: () -> Unit,
    onSpecialistDuel: (String, String) -> Unit,
    onTopicDuel: (String, String, String, String) -> Unit,
    viewModel: PlayerStatsViewModel = viewModel(factory = PlayerStatsViewModel.factory(userId)),
) {
    val state by viewModel.state.collectAsState()
    // Whether the topic duel dialog is open. It is remembered only in composition, so it starts
    // closed whenever the screen is composed anew.
    var picking by remember { mutableStateOf(false) }
    val stats = state.stats
    // The bar title falls back to "Player" until the stats arrive.
    MetaScaffold(stats?.displayName ?: "Player", onBack) { padding ->
        if (stats == null) {
            // Without stats only the placeholder is drawn, and return@MetaScaffold ends the
            // content lambda before the page and dialog.
            LoadState(state.loading, state.error, viewModel::load, Modifier.padding(padding))
            return@MetaScaffold
        }
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Frame and theme prefer the card-specific fields, then the general ones. The theme
            // falls back to "gilded" when both are null.
            PlayerCard(
                name = stats.displayName,
                modifier = Modifier.fillMaxWidth(),
                quote = stats.title,
                frame = stats.cardFrame ?: stats.frame,
                themeId = stats.cardTheme ?: stats.themeId ?: "gilded",
                number = stats.level,
                subtitle = if (stats.isYou) "That's you" else null,
            )
            // The specialist line appears only when the player has a specialist topic.
            stats.specialistTopic?.let {
                Text("★ Specialist in ${it.name}", color = QuizzieTheme.colors.goldDim, fontWeight = FontWeight.Bold)
            }
            // A rank of 0 or below shows a dash instead of a number; for example, 12 shows as
            // "#12".
            StatGrid(
                listOf(
                    "Level" to "${stats.level}",
                    "XP" to "${stats.totalXp}",
                    "Rank" to if (stats.overallRank > 0) "#${stats.overallRank}" else "—",
                    "Accuracy" to "${stats.accuracyPct}%",
                    "Perfect rounds" to "${stats.perfectRounds}",
                    "Best endless streak" to "${stats.bestEndlessStreak}",
                    "Answered" to "${stats.answered}",
                    "Topics played" to "${stats.topicsPlayed}",
                ),
            )
            TopTopics(stats.topTopics)
            // Duel buttons appear only on other players' pages, and the specialism duel also needs
            // a specialist topic to exist.
            if (!stats.isYou) {
                stats.specialistTopic?.let { topic ->
                    Button(onClick = { onSpecialistDuel(stats.userId, topic.name) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Duel on their specialism")
                    }
                }
                // loadTopics runs as the dialog opens, so the chips fill in when the reply
                // arrives. A list that is already loaded is reused without another request.
                OutlinedButton(
                    onClick = { viewModel.loadTopics(); picking = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Duel on a topic") }
            }
        }
        // The dialog sits inside the content lambda after the early return, so it can only appear
        // once stats are loaded.
        if (picking) {
            // onStart closes the dialog before handing the duel to the caller. Dismissing the
            // dialog only closes it.
            TopicDuelDialog(
                topics = state.topics,
                error = state.topicsError,
                onRetry = viewModel::loadTopics,
                onDismiss = { picking = false },
                onStart = { topic, difficulty ->
                    picking = false
                    onTopicDuel(stats.userId, topic.id, topic.name, difficulty)
                },
            )
        }
    }
}

/** Pick a topic and a difficulty for a duel. */
@Composable
private fun TopicDuelDialog(
    topics: List<TopicDto>,
    error: String?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onStart: (TopicDto, String) -> Unit,
) {
    // No topic is chosen at first, so Start stays disabled until a chip is tapped; difficulty
    // starts at "normal". Both values reset each time the dialog opens, because it leaves
    // composition when closed.
    var chosen by remember { mutableStateOf<TopicDto?>(null) }
    var difficulty by remember { mutableStateOf("normal") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Duel on a topic") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Topic", fontWeight = FontWeight.Bold)
                // The error and its retry button appear above whatever topic chips are listed.
                if (error != null) {
                    Text(error)
                    TextButton(onClick = onRetry) { Text("Try again") }
                }
                // The topic chips are capped at 240 dp and scroll inside the dialog, so a long
                // list cannot push the difficulty row out of view.
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    topics.forEach { t ->
                        FilterChip(selected = chosen?.id == t.id, onClick = { chosen = t }, label = { Text(t.name) })
                    }
                }
                Text("Difficulty", fontWeight = FontWeight.Bold)
                // Exactly one difficulty chip is selected at a time, the one whose key equals
                // difficulty.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Difficulties.forEach { (key, label) ->
                        FilterChip(selected = difficulty == key, onClick = { difficulty = key }, label = { Text(label) })
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { chosen?.let { onStart(it, difficulty) } }, enabled = chosen != null) { Text("Start duel") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Your own stats: totals, the split by difficulty and your top topics, with a way to the global board. */
@Composable
fun StatsScreen(
    onBack: () -> Unit,
    onGlobal: () -> Unit,
    viewModel: LoadViewModel<StatsResponse> = viewModel(factory = LoadViewModel.factory { ServiceLocator.metaRepository.stats() }),
) {
    val state by viewModel.state.collectAsState()
    MetaScaffold("My stats", onBack) { padding ->
        val stats = state.data
        // Your own page follows the same pattern: the placeholder is shown and the lambda returns
        // until data arrives.
        if (stats == null) {
            LoadState(state.loading, state.error, viewModel::load, Modifier.padding(padding))
            return@MetaScaffold
        }
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StatGrid(
                listOf(
                    "Answered" to "${stats.answered}",
                    "Correct" to "${stats.correct}",
                    "Accuracy" to "${stats.accuracyPct}%",
                    "Perfect rounds" to "${stats.perfectRounds}",
                    "Best endless streak" to "${stats.bestEndlessStreak}",
                    "Topics played" to "${stats.topicsPlayed}",
                ),
            )
            // The by-difficulty card and its heading are skipped when the response has no rows for
            // it.
            if (stats.byDifficulty.isNotEmpty()) {
                Text("By difficulty", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The percentage uses integer division, rounding down, and is 0 when nothing was
                // answered. For example, 7 correct of 9 gives 700 / 9 = 77%.
                StatGrid(
                    stats.byDifficulty.map { d ->
                        val pct = if (d.answered > 0) d.correct * 100 / d.answered else 0
                        // Only the first character is capitalised, so "hard" becomes "Hard"; the
                        // value reads like "7/9 · 77%".
                        d.difficulty.replaceFirstChar { it.uppercase() } to "${d.correct}/${d.answered} · $pct%"
                    },
                )
            }
            TopTopics(stats.topTopics)
            // The button hands off to onGlobal; this screen does no navigation itself.
            Button(onClick = onGlobal, modifier = Modifier.fillMaxWidth()) { Text("Global leaderboard") }
        }
    }
}

/** Label and value pairs, one per line, on a card. */
@Composable
private fun StatGrid(rows: List<Pair<String, String>>) {
    // Rows are drawn in the order given, one label-and-value pair per line.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rows.forEach { (label, value) ->
                Row(Modifier.fillMaxWidth()) {
                    // The label takes the remaining width through weight, so every value lines up
                    // against the right edge.
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                    Text(value, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun TopTopics(topics: List<TopTopicDto>) {
    // Returns before drawing anything, so an empty list shows no heading and no card.
    if (topics.isEmpty()) return
    Text("Top topics", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // Each topic becomes one row, such as its name paired with "120 XP".
    StatGrid(topics.map { it.name to "${it.xp} XP" })
}
