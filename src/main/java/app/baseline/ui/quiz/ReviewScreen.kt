/*
 * Lists every question of the finished session with the correct option and your answer, and lets
 * the player report a question. On entry it asks the model to load the review, then shows the
 * list, an error with a retry, or a spinner. Tapping Report stores that item in `reporting`, which
 * opens ReasonDialog. Picking a reason closes the dialog and sends the report in a coroutine.
 * Success adds the id to `reported` and shows a thank-you snackbar; failure shows the error
 * message. The reported set exists only in remembered state.
 */
package app.baseline.ui.quiz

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
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ReviewItemDto
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/** Every answer of the finished session, with the correct option and explanation; any can be reported. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(model: QuizViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsState()
    // Remembered so the same host survives recomposition; SnackbarHost and the report coroutine
    // both use it.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines from this scope are cancelled when ReviewScreen leaves composition.
    val scope = rememberCoroutineScope()
    // The item whose report dialog is open; null means no dialog is shown.
    var reporting by remember { mutableStateOf<ReviewItemDto?>(null) }
    // Question ids reported successfully during this visit. It is held by remember only, so it is
    // lost once the screen leaves composition.
    var reported by remember { mutableStateOf(emptySet<String>()) }
    // The Unit key runs loadReview once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { model.loadReview() }

    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text("Review") },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    },
                    colors = backdropBarColors(),
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            when {
                // A non-empty review wins over reviewError. Without either, the spinner shows.
                state.review.isNotEmpty() -> LazyColumn(
                    Modifier.padding(padding).fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The index is passed as position so cards number from 1. Reported status is
                    // looked up per card by questionId.
                    itemsIndexed(state.review) { i, item ->
                        ReviewCard(i, item, item.questionId in reported) { reporting = item }
                    }
                }
                state.reviewError != null -> Column(
                    Modifier.padding(padding).fillMaxSize().padding(24.dp), Arrangement.Center,
                    Alignment.CenterHorizontally,
                ) {
                    // The !! is needed because the delegated state property can't be smart-cast
                    // after the null check.
                    Text(state.reviewError!!)
                    Spacer(Modifier.height(12.dp))
                    // Same call as on entry, so retrying reuses the model's normal load path.
                    Button(onClick = model::loadReview) { Text("Try again") }
                }
                else -> Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = QuizzieTheme.colors.gold)
                }
            }
        }
    }

    // Composed after the Box, so the dialog appears whenever reporting is non-null.
    reporting?.let { item ->
        ReasonDialog(
            title = "Report this question",
            onPick = { reason ->
                reporting = null
                scope.launch {
                    // item comes from the let, so the report still targets the right question even
                    // though reporting was cleared first to close the dialog.
                    when (val r = ServiceLocator.metaRepository.reportQuestion(item.questionId, reason)) {
                        is ApiResult.Success -> {
                            // A new set is assigned, which the state holder detects and
                            // recomposes. Adding an id twice leaves one entry.
                            reported = reported + item.questionId
                            // showSnackbar suspends until the message is dismissed, which is why
                            // it runs inside the launched coroutine.
                            snackbar.showSnackbar("Thanks — we'll take a look.")
                        }
                        is ApiResult.Error -> snackbar.showSnackbar(r.message)
                    }
                }
            },
            onDismiss = { reporting = null },
        )
    }
}

/**
 * Draws one answered question and its options, the result and a Report button.
 */
@Composable
private fun ReviewCard(position: Int, item: ReviewItemDto, reported: Boolean, onReport: () -> Unit) {
    val colors = QuizzieTheme.colors
    Card(Modifier.fillMaxWidth()) {
        // Each option is marked by comparing its index with correctIndex and yourAnswerIndex.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${position + 1}. ${item.text}", fontWeight = FontWeight.SemiBold)
            item.options.forEachIndexed { i, option ->
                val mark = when {
                    i == item.correctIndex -> "✓"
                    i == item.yourAnswerIndex -> "✗"
                    else -> "•"
                }
                // Colour follows the same order as the mark. Bold marks your own pick whether it
                // was right or wrong.
                Text(
                    "$mark $option",
                    color = when {
                        i == item.correctIndex -> colors.success
                        i == item.yourAnswerIndex -> colors.danger
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = if (i == item.yourAnswerIndex) FontWeight.Bold else null,
                )
            }
            // With no answer, no option gets ✗, so this line says so instead.
            if (item.yourAnswerIndex == null) {
                Text("You didn't answer", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Blank explanations are skipped rather than shown as an empty line.
            if (item.explanation.isNotBlank()) {
                Text(item.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // XP shows only for correct answers; otherwise xpAwarded is not displayed.
                Text(
                    if (item.isCorrect) "+${item.xpAwarded} XP" else "No XP",
                    Modifier.weight(1f),
                    color = if (item.isCorrect) colors.gold else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Once the report succeeds, the button is disabled and relabelled, so the same
                // question can't be reported twice in this visit.
                TextButton(onClick = onReport, enabled = !reported) { Text(if (reported) "Reported" else "Report") }
            }
        }
    }
}
