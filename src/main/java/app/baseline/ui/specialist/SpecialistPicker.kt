/*
 * Renders the specialism topic list from SpecialistViewModel as a lazy column. A header comes
 * first, then either a loading spinner, an error with a retry, or one card per topic. Tapping a
 * card calls viewModel.pick with the caller's onPicked and an error callback. That callback shows
 * a snackbar in a coroutine from rememberCoroutineScope, because showSnackbar suspends. While a
 * save runs, every card is disabled and the one being saved shows a small spinner. The current
 * specialism gets a gold border and a star. By default the view model comes from its factory,
 * scoped to the nearest ViewModelStoreOwner.
 */
package app.baseline.ui.specialist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.baseline.data.dto.TopicDto
import app.baseline.ui.theme.QuizzieTheme

import kotlinx.coroutines.launch

/**
 * The list of topics to pick a specialism from. A successful pick is saved on the server and
 * reported through [onPicked]; a failure shows in [snackbarHostState].
 */
@Composable
fun SpecialistPicker(
    title: String,
    onPicked: () -> Unit,
    snackbarHostState: SnackbarHostState,
    viewModel: SpecialistViewModel = viewModel(factory = SpecialistViewModel.factory),
) {
    // Every emission of the view model's state recomposes the list.
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is always the first item, whatever the load state.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    "Pick the topic you know best; the topic list marks it as yours.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        when {
            // Checked in order: loading, then error, then the topic list. Topics are keyed by id,
            // so each card's state follows its topic if the list changes.
            state.loading -> item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = QuizzieTheme.colors.gold)
                }
            }
            // The !! is needed because the delegated state property cannot smart-cast.
            state.error != null -> item {
                Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(state.error!!)
                    // load() sets loading again and clears the error, so the spinner replaces this
                    // message.
                    Button(onClick = { viewModel.load() }) { Text("Try again") }
                }
            }
            else -> items(state.topics, key = { it.id }) { topic ->
                SpecialistTopicCard(
                    topic = topic,
                    current = topic.id == state.currentId,
                    saving = topic.id == state.savingId,
                    enabled = state.savingId == null,
                    onClick = {
                        viewModel.pick(topic, onPicked) { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } }
                    },
                )
            }
        }
    }
}

/**
 * The border, subtitle and trailing icon come from current; saving and enabled are passed in by
 * the list.
 */
@Composable
private fun SpecialistTopicCard(topic: TopicDto, current: Boolean, saving: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = QuizzieTheme.colors
    // enabled is false on every card while any save runs, so no second pick can start from the
    // list.
    Card(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        border = if (current) BorderStroke(2.dp, colors.gold) else null,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(topic.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The current topic shows "Your specialism" in place of its question count.
                Text(
                    if (current) "Your specialism" else "${topic.questionCount} questions",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // saving is checked before current, so re-picking the current topic shows the
                // spinner, not the star, until the save ends.
                saving -> CircularProgressIndicator(Modifier.size(22.dp), color = colors.gold, strokeWidth = 2.dp)
                current -> Icon(Icons.Default.Star, contentDescription = "Your specialism", tint = colors.gold)
            }
        }
    }
}
