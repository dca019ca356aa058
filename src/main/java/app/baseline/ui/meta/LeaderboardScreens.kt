/*
 * Compose screens for the leaderboards. The first is a hub with a global entry and one card per
 * topic. The second is the global board. The third is a single topic's board, with chips to switch
 * between its kinds. Each screen reads its view model's state flow and shows LoadState while it
 * has no rows, or an empty-board message once a load finished with nothing. Default view models
 * come from factories, and the parameter lets a caller supply one. A row with a user id passes
 * that id to onPlayer when tapped; a row without one is not clickable.
 */
package app.baseline.ui.meta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GlobalLeaderboardResponse
import app.baseline.data.dto.TopicDto
import app.baseline.ui.theme.QuizzieTheme

/** The way into every board: the global one, then one per topic. */
@Composable
fun LeaderboardsHubScreen(
    onBack: () -> Unit,
    onGlobal: () -> Unit,
    onTopic: (String, String) -> Unit,
    viewModel: LoadViewModel<List<TopicDto>> = viewModel(factory = LoadViewModel.factory { ServiceLocator.topicRepository.topics() }),
) {
    val state by viewModel.state.collectAsState()
    // Until the topics arrive the list is empty, so the hub still shows the global card and
    // heading while the placeholder stands in for the topic cards.
    val topics = state.data.orEmpty()
    MetaScaffold("Leaderboards", onBack) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The global entry is a fixed first item, shown whatever state the topic load is in.
            item { HubCard("🌍 Global leaderboard", "Everyone, ranked by level and XP", onGlobal) }
            item {
                Text("By topic", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 8.dp))
            }
            // This branch also runs after a successful load that returned no topics. Then loading
            // and error are both unset, so LoadState draws an empty column.
            if (topics.isEmpty()) {
                item { LoadState(state.loading, state.error, viewModel::load) }
            }
            // Topic ids are the item keys. They must be unique, because LazyColumn rejects
            // duplicate keys.
            items(topics, key = { it.id }) { topic ->
                HubCard(topic.name, "Your XP ${topic.yourXp} · best streak ${topic.yourBestStreak}") {
                    // Both values are passed on: the id selects the topic's board, and the name
                    // becomes that screen's title.
                    onTopic(topic.id, topic.name)
                }
            }
        }
    }
}

/**
 * A tappable card with a bold title over a muted subtitle, used for the global entry and each
 * topic.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HubCard(title: String, subtitle: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Everyone ranked; tapping a player opens their stats. */
@Composable
fun GlobalLeaderboardScreen(
    onBack: () -> Unit,
    onPlayer: (String) -> Unit,
    viewModel: LoadViewModel<GlobalLeaderboardResponse> = viewModel(factory = LoadViewModel.factory { ServiceLocator.metaRepository.globalLeaderboard() }),
) {
    val state by viewModel.state.collectAsState()
    // A missing response and an empty entries list are treated the same way.
    val entries = state.data?.entries.orEmpty()
    MetaScaffold("Global leaderboard", onBack) { padding ->
        if (entries.isEmpty()) {
            // The placeholder shows while loading or after an error; only a finished, successful
            // load with no entries gets the empty-board message. If rows are already shown, a
            // later failed reload leaves them in place.
            if (state.loading || state.error != null) LoadState(state.loading, state.error, viewModel::load, Modifier.padding(padding))
            else EmptyBoard(Modifier.padding(padding))
        } else {
            LazyColumn(
                Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The key joins the rank with the user id, or with the display name when there is
                // no id; for example, rank 3 and id "u9" give "3u9". Each resulting key must be
                // unique within the list.
                items(entries, key = { it.rank.toString() + (it.userId ?: it.displayName) }) { e ->
                    BoardRow(
                        rank = e.rank,
                        name = e.displayName,
                        metric = "Lv ${e.level} · ${e.totalXp} XP",
                        highlighted = e.isYou,
                        title = e.title,
                        frame = e.frame,
                        onClick = e.userId?.let { id -> { onPlayer(id) } },
                    )
                }
            }
        }
    }
}

/** One topic's boards (by XP, by best streak); specialists in the topic are marked. */
@Composable
fun LeaderboardScreen(
    topicId: String,
    topicName: String,
    onBack: () -> Unit,
    onPlayer: (String) -> Unit,
    viewModel: TopicLeaderboardViewModel = viewModel(factory = TopicLeaderboardViewModel.factory(topicId)),
) {
    val state by viewModel.state.collectAsState()
    MetaScaffold(topicName, onBack) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 20.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per TopicBoards entry, and the selected chip is the one whose
                // key equals state.board. Tapping the chip that is already selected does nothing,
                // because select returns early.
                TopicBoards.forEach { (key, label) ->
                    FilterChip(selected = state.board == key, onClick = { viewModel.select(key) }, label = { Text(label) })
                }
            }
            // select resets entries to empty, so switching boards shows the spinner until the new
            // board's reply arrives.
            if (state.entries.isEmpty()) {
                // LoadState gets no padding here, because the enclosing Column already applies the
                // scaffold padding and horizontal margins.
                if (state.loading || state.error != null) LoadState(state.loading, state.error, viewModel::load) else EmptyBoard(Modifier)
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Uses the same key scheme as the global board. The metric shows a flame with
                    // the raw value for "streak", and appends XP for any other board.
                    items(state.entries, key = { it.rank.toString() + (it.userId ?: it.displayName) }) { e ->
                        BoardRow(
                            rank = e.rank,
                            name = e.displayName,
                            metric = if (state.board == "streak") "🔥 ${e.value}" else "${e.value} XP",
                            highlighted = e.isYou,
                            title = e.title,
                            frame = e.frame,
                            specialist = e.isSpecialist,
                            onClick = e.userId?.let { id -> { onPlayer(id) } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shown only after a load that succeeded with no rows. The caller's modifier comes first, so its
 * padding sits outside the 24 dp.
 */
@Composable
private fun EmptyBoard(modifier: Modifier) {
    Text(
        "Nobody on this board yet — play to claim the top spot!",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.padding(24.dp),
    )
}
