package app.baseline.ui.topics

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.baseline.data.dto.TopicDto
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors

/** The topic screen's state, as [TopicsViewModel] publishes it. */
typealias TopicsUiState = TopicsViewModel.UiState

private val PlayModes = listOf("round" to "Round of 10", "endless" to "Endless")
private val Difficulties = listOf("easy" to "Easy", "normal" to "Normal", "hard" to "Hard")

/**
 * Pick a topic (or create one), then the mode and difficulty, and play. [mode] is the mode
 * pre-selected from home's Play sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicPickerScreen(
    onBack: () -> Unit,
    onPlay: (TopicDto, String, String) -> Unit,
    onLeaderboard: (TopicDto) -> Unit,
    mode: String,
    viewModel: TopicsViewModel = viewModel(factory = TopicsViewModel.Factory),
) {
    val state = viewModel.state.collectAsState()
    val ui = state.value
    val snackbar = remember { SnackbarHostState() }
    val chosenTopic = remember { mutableStateOf<TopicDto?>(null) }
    var playMode by rememberSaveable { mutableStateOf(mode) }
    var difficulty by rememberSaveable { mutableStateOf("normal") }
    val onLoad = remember(viewModel) { OnLoadTopics(viewModel) }
    val onCreate = remember(viewModel) { OnCreateTopic(viewModel) }
    val onNameChange = remember(viewModel) { OnNewTopicNameChange(viewModel) }

    // Each notice is shown once, then handed back to the view model.
    LaunchedEffect(ui.notice) {
        val notice = ui.notice ?: return@LaunchedEffect
        snackbar.showSnackbar(notice)
        viewModel.noticeShown()
    }

    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(if (playMode == "endless") "Endless · pick a topic" else "Pick a topic") },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    },
                    colors = backdropBarColors(),
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 20.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = ui.newTopicName,
                        onValueChange = onNameChange,
                        label = { Text("New topic") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = onCreate, enabled = !ui.creating) { Text("Create") }
                }
                when {
                    ui.loading && ui.topics.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(color = QuizzieTheme.colors.gold)
                    }
                    ui.error != null && ui.topics.isEmpty() -> Column(
                        Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally,
                    ) {
                        Text(ui.error)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = onLoad) { Text("Try again") }
                    }
                    else -> {
                        val topics = ui.topics
                        LazyColumn(
                            contentPadding = PaddingValues(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(
                                count = topics.size,
                                key = ItemKeyLambda({ (it as TopicDto).id }, topics),
                                contentType = ItemContentTypeLambda(DefaultContentType, topics),
                                itemContent = topicItemContent(topics, onLeaderboard, state, chosenTopic),
                            )
                        }
                    }
                }
            }
        }
    }

    chosenTopic.value?.let { topic ->
        AlertDialog(
            onDismissRequest = { chosenTopic.value = null },
            title = { Text(topic.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Mode", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PlayModes.forEach { (key, label) ->
                            FilterChip(selected = playMode == key, onClick = { playMode = key }, label = { Text(label) })
                        }
                    }
                    Text("Difficulty", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Difficulties.forEach { (key, label) ->
                            FilterChip(selected = difficulty == key, onClick = { difficulty = key }, label = { Text(label) })
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    chosenTopic.value = null
                    onPlay(topic, playMode, difficulty)
                }) { Text("Play") }
            },
            dismissButton = { TextButton(onClick = { chosenTopic.value = null }) { Text("Cancel") } },
        )
    }

    ui.mergeSuggestion?.let { suggestion ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Already covered") },
            text = {
                Text("\"${suggestion.proposedName}\" is covered by ${suggestion.intoName} — jump in, or start your own?")
            },
            confirmButton = { Button(onClick = viewModel::acceptSuggestion) { Text("Jump in") } },
            dismissButton = { TextButton(onClick = viewModel::makeItsOwnTopic) { Text("Start my own") } },
        )
    }
}

/** One topic: your XP and best streak on it, the specialist mark, and its leaderboard link. */
@Composable
fun TopicCard(topic: TopicDto, isSpecialist: Boolean, onChoose: () -> Unit, onLeaderboard: () -> Unit) {
    val colors = QuizzieTheme.colors
    Card(
        onClick = onChoose,
        modifier = Modifier.fillMaxWidth(),
        border = if (isSpecialist) BorderStroke(1.5.dp, colors.gold) else null,
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(topic.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (isSpecialist) {
                    Text(
                        "⭐ Your specialism", color = colors.goldDim,
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    "${topic.yourXp} XP · best streak ${topic.yourBestStreak}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            IconButton(onClick = onLeaderboard) {
                Icon(Icons.Default.Leaderboard, contentDescription = "${topic.name} leaderboard")
            }
        }
    }
}
