package app.baseline.ui.quiz

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.ui.components.CorrectFlourishOverlay
import app.baseline.ui.components.OdometerText
import app.baseline.ui.components.flameEmoji
import app.baseline.ui.components.themedOptionDecor
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors

/** Reasons a player can give when flagging or reporting a question: server key to label. */
internal val FlagReasons = listOf(
    "wrong_answer" to "The marked answer is wrong",
    "made_up" to "It's made up",
    "typo" to "Typo or wording",
    "ambiguous" to "More than one answer fits",
)

/** Lifeline keys as the store sells them, with their button labels. */
private val Lifelines = listOf(
    "fifty_fifty" to "50:50",
    "scholars_hint" to "Hint",
    "second_guess" to "Second guess",
    "moment_more" to "More time",
)

/**
 * One play session: question, options and countdown, lifelines, the reveal with its
 * explanation, flagging, and the revive prompt of an endless run.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizScreen(model: QuizViewModel, onFinished: () -> Unit, onQuit: () -> Unit) {
    val state by model.state.collectAsState()
    val feedback = ServiceLocator.feedback
    // The worn flame skin marks the streak.
    val equipped by ServiceLocator.settingsStore.equipped.collectAsState(initial = emptyMap())
    // Leaving mid-run completes the session so it still counts.
    val leave = {
        model.quit()
        onQuit()
    }
    // System back takes the same path as the close icon, so the session is completed through
    // quit() before the screen leaves.
    BackHandler(onBack = leave)

    val finished = state.finished
    // Keyed on the flag, so onFinished runs once each time it turns true, including when the
    // screen first composes already finished.
    LaunchedEffect(finished) { if (finished) onFinished() }

    // A settled verdict plays its feedback once; a correct one also fires the theme's flourish.
    var flourish by remember { mutableIntStateOf(0) }
    val reveal = state.reveal
    // Keyed on the reveal, so feedback plays once per new verdict and not on every recomposition.
    LaunchedEffect(reveal) {
        // A pending reveal (saved offline) or an unchecked one (correctIndex below zero) has no
        // verdict yet, so nothing plays.
        if (reveal == null || reveal.pending || reveal.correctIndex < 0) return@LaunchedEffect
        if (reveal.correct) {
            feedback.correct()
            // The counter only rises, so each correct verdict hands the overlay a new value.
            flourish++
            if (state.streak > 0 && state.streak % 5 == 0) feedback.streakMilestone()
        } else {
            feedback.wrong()
        }
    }
    // The last five seconds of an open question beat like a heart.
    val secondsLeft = (state.remainingMs + 999) / 1000
    // Keyed on the whole-second value, so the heartbeat fires at most once per second. It fires
    // only while the question is open and loaded.
    LaunchedEffect(secondsLeft) {
        if (state.reveal == null && !state.loading && secondsLeft in 1..5) feedback.heartbeat()
    }

    var flagging by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(state.topicName) },
                    navigationIcon = { IconButton(onClick = leave) { Icon(Icons.Default.Close, "Quit") } },
                    actions = {
                        if (state.streak > 0) {
                            Text("${flameEmoji(equipped["flame"])} ${state.streak}", color = QuizzieTheme.colors.streakFlame, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.padding(horizontal = 6.dp))
                        }
                        OdometerText(state.xpSoFar, suffix = " XP", weight = FontWeight.Bold, color = QuizzieTheme.colors.gold)
                        Spacer(Modifier.padding(horizontal = 8.dp))
                    },
                    colors = backdropBarColors(),
                )
            },
        ) { padding ->
            val question = state.questions.getOrNull(state.currentIndex)
            // The order matters. A load error wins over everything. A finished session shows the
            // spinner while onFinished moves on. An index past the list also falls to the spinner
            // through getOrNull.
            when {
                state.loadError != null -> Column(
                    Modifier.padding(padding).fillMaxSize().padding(24.dp), Arrangement.Center,
                    Alignment.CenterHorizontally,
                ) {
                    Text(state.loadError!!)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = model::start) { Text("Try again") }
                }
                state.loading || question == null || state.finished -> Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = QuizzieTheme.colors.gold)
                }
                else -> Column(
                    Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // An endless run has no fixed total, so its counter leaves out "of N".
                    val counter = if (model.isEndless) "Question ${state.currentIndex + 1}"
                    else "Question ${state.currentIndex + 1} of ${state.questions.size}"
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(counter, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            "${secondsLeft}s",
                            fontWeight = FontWeight.Bold,
                            color = if (secondsLeft <= 5) QuizzieTheme.colors.danger else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // A zero limit would divide by zero. With one, 7500 of 15000 ms left fills the
                    // bar halfway.
                    LinearProgressIndicator(
                        progress = { if (state.timeLimitMs > 0) state.remainingMs.toFloat() / state.timeLimitMs else 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = QuizzieTheme.colors.gold,
                    )
                    Text(question.text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    state.hintText?.let { Text("💡 $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Options removed by 50:50 or listed in struckIndices stay on screen, crossed
                    // out and disabled.
                    question.options.forEachIndexed { i, option ->
                        OptionCard(
                            text = option,
                            index = i,
                            struck = i in state.fiftyRemoved || i in state.struckIndices,
                            reveal = reveal,
                            onClick = {
                                feedback.optionTap()
                                model.submit(i)
                            },
                        )
                    }
                    // Lifelines can be used only before the verdict. Afterwards the reveal panel
                    // takes their place.
                    if (reveal == null) {
                        LifelineRow(state.lifelines, model::useLifeline)
                    } else {
                        // With 10 questions, index 9 gives 10 >= 10, so the button reads Finish.
                        // An endless run reaches Finish only through sessionEnding.
                        RevealPanel(
                            reveal = reveal,
                            lastQuestion = state.sessionEnding ||
                                (!model.isEndless && state.currentIndex + 1 >= state.questions.size),
                            onNext = model::next,
                            onFlag = { flagging = true },
                        )
                    }
                    state.flash?.let { message ->
                        Surface(
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            shape = MaterialTheme.shapes.medium,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(message, Modifier.padding(12.dp)) }
                    }
                }
            }
        }
        // Drawn after the scaffold inside the same box, so the flourish sits above the whole
        // screen.
        CorrectFlourishOverlay(flourish, QuizzieTheme.signature.correctFlourish, QuizzieTheme.colors.gold)
    }

    // The dialog is closed before the flag is sent, so it never lingers during the call.
    if (flagging) {
        ReasonDialog(
            title = "Flag this question",
            onPick = { reason ->
                flagging = false
                model.flag(reason)
            },
            onDismiss = { flagging = false },
        )
    }

    // Dismissal is ignored. Tapping outside or pressing back does nothing, so the player must
    // choose Revive or End run.
    state.revivePrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Keep the run alive?") },
            text = { Text("Revive for ${prompt.cost} gilt — you have ${prompt.balance}.") },
            confirmButton = {
                Button(onClick = model::revive) { Text("Revive") }
            },
            dismissButton = { TextButton(onClick = model::endRun) { Text("End run") } },
        )
    }
}

@Composable
private fun OptionCard(text: String, index: Int, struck: Boolean, reveal: QuizViewModel.Reveal?, onClick: () -> Unit) {
    val colors = QuizzieTheme.colors
    val signature = QuizzieTheme.signature
    // Settled uses the same rule as the verdict feedback in QuizScreen: not pending and checked.
    val settled = reveal != null && !reveal.pending && reveal.correctIndex >= 0
    // The correct option is tested first, so a right pick turns green rather than red. An
    // unsettled reveal marks only the pick, in gold.
    val container = when {
        settled && index == reveal!!.correctIndex -> colors.success.copy(alpha = 0.35f)
        settled && index == reveal!!.selectedIndex -> colors.danger.copy(alpha = 0.35f)
        reveal != null && index == reveal.selectedIndex -> colors.gold.copy(alpha = 0.25f)
        else -> MaterialTheme.colorScheme.surface
    }
    // Every card is disabled once a reveal exists. The disabled colour matches the container so
    // the verdict colours still show.
    Card(
        onClick = onClick,
        enabled = reveal == null && !struck,
        shape = signature.optionShape,
        colors = CardDefaults.cardColors(containerColor = container, disabledContainerColor = container),
        border = if (settled && index == reveal!!.correctIndex) BorderStroke(2.dp, colors.success) else null,
        modifier = Modifier.fillMaxWidth().themedOptionDecor(
            rule = signature.optionRule,
            handInked = signature.handInked,
            ruleColor = colors.goldDim,
            inkColor = MaterialTheme.colorScheme.onSurface,
            seed = index,
        ),
    ) {
        Text(
            text,
            Modifier.padding(16.dp),
            style = MaterialTheme.typography.titleMedium,
            textDecoration = if (struck) TextDecoration.LineThrough else null,
            color = if (struck) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** The lifelines the player owns, each with its count; one not owned is disabled. */
@Composable
private fun LifelineRow(owned: Map<String, Int>, onUse: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Lifelines.forEach { (key, label) ->
            val count = owned[key] ?: 0
            OutlinedButton(
                onClick = { onUse(key) },
                enabled = count > 0,
                modifier = Modifier.weight(1f).semantics(mergeDescendants = true) { contentDescription = label },
                // Four share the row: the default padding leaves a narrow screen no room for the labels.
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) {
                Text("$label ×$count", style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
private fun RevealPanel(reveal: QuizViewModel.Reveal, lastQuestion: Boolean, onNext: () -> Unit, onFlag: () -> Unit) {
    val colors = QuizzieTheme.colors
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pending comes before the unchecked case, and both before the verdict. A null
            // selection with a checked answer means the timer ran out.
            when {
                reveal.pending -> Text("Saved — we'll send it when you're back online.", fontWeight = FontWeight.Bold)
                reveal.correctIndex < 0 -> Text("Couldn't check that answer.", fontWeight = FontWeight.Bold, color = colors.danger)
                reveal.correct -> Text("Correct! +${reveal.xpAwarded} XP", fontWeight = FontWeight.Bold, color = colors.success)
                reveal.selectedIndex == null -> Text("Time's up!", fontWeight = FontWeight.Bold, color = colors.danger)
                else -> Text("Not quite", fontWeight = FontWeight.Bold, color = colors.danger)
            }
            // A blank explanation is left out rather than shown as an empty line.
            if (reveal.explanation.isNotBlank()) Text(reveal.explanation)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onNext, modifier = Modifier.weight(1f)) { Text(if (lastQuestion) "Finish" else "Next") }
                // A flag needs a settled verdict.
                if (!reveal.pending) {
                    OutlinedButton(onClick = onFlag) {
                        Icon(Icons.Default.Flag, contentDescription = null)
                        Text("Flag")
                    }
                }
            }
        }
    }
}

/** A dialog listing [FlagReasons]; picking one hands its key to [onPick]. */
@Composable
internal fun ReasonDialog(title: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // There is no confirm button. Picking a reason confirms, and onPick receives the server key,
    // not the label.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                FlagReasons.forEach { (key, label) ->
                    TextButton(onClick = { onPick(key) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
