/*
 * Shows the end-of-quiz results from the QuizViewModel state. If a summary is present it shows the
 * summary; otherwise it shows the error with a retry, or else a spinner. ResultsScreen collects
 * that state and works out whether the level rose. It fires level-up feedback when that flag turns
 * true, and lays confetti over the themed backdrop and scaffold. SummaryBody draws the score card
 * and the lists of unlocked themes, achievements and topic titles. It then shows three buttons
 * that only call back into the caller, which owns navigation.
 */
package app.baseline.ui.quiz

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.SummaryDto
import app.baseline.ui.components.ConfettiOverlay
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors
import app.baseline.ui.theme.quizzieThemes

/** The finished session's summary: score, XP and its breakdown, level, gilt and what it unlocked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultsScreen(model: QuizViewModel, onReview: () -> Unit, onPlayAgain: () -> Unit, onHome: () -> Unit) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val state by model.state.collectAsState()
    // Kept in a local because state is a delegated property, which Kotlin won't smart-cast; the
    // null checks below only work on this val.
    val summary = state.summary
    val colors = QuizzieTheme.colors
    // True only for a summary whose level rose, e.g. levelBefore 3 and levelAfter 4. While the
    // summary is still loading it is false.
    val levelledUp = summary != null && summary.levelAfter > summary.levelBefore
    // Keyed on the flag, the effect restarts only when the flag changes, not on every
    // recomposition. So feedback fires once when a level-up summary arrives, and again only if the
    // screen re-enters composition.
    LaunchedEffect(levelledUp) { if (levelledUp) ServiceLocator.feedback.levelUp() }

    Box(Modifier.fillMaxSize()) {
        // matchParentSize sizes the backdrop to the Box without driving the Box's own size. The
        // transparent Scaffold container lets the backdrop show through.
        ThemedBackdrop(Modifier.matchParentSize())
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { TopAppBar(title = { Text("Results") }, colors = backdropBarColors()) },
        ) { padding ->
            when {
                // Branch order matters: a summary wins even if summaryError is also set, and
                // neither present means the spinner.
                summary != null -> SummaryBody(summary, Modifier.padding(padding), onReview, onPlayAgain, onHome)
                state.summaryError != null -> Column(
                    Modifier.padding(padding).fillMaxSize().padding(24.dp), Arrangement.Center,
                    Alignment.CenterHorizontally,
                ) {
                    // The !! is needed because the delegated state property cannot smart-cast
                    // after the branch's null check.
                    Text(state.summaryError!!)
                    Spacer(Modifier.height(12.dp))
                    // Retrying is left to the view model; this screen only redraws from whatever
                    // state it emits next.
                    Button(onClick = model::retrySummary) { Text("Try again") }
                    TextButton(onClick = onHome) { Text("Home") }
                }
                else -> Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = colors.gold)
                }
            }
        }
        // Drawn last so it sits above the scaffold. It shows on a level-up or a perfect score. The
        // questionCount > 0 test keeps an empty 0/0 session from counting as perfect.
        ConfettiOverlay(
            visible = levelledUp || (summary != null && summary.questionCount > 0 && summary.correctCount == summary.questionCount),
            colors = listOf(colors.gold, colors.sheenStart, colors.sheenEnd),
        )
    }
}

/**
 * Receives the scaffold padding through modifier so the content clears the top bar.
 */
@Composable
private fun SummaryBody(
    summary: SummaryDto,
    modifier: Modifier,
    onReview: () -> Unit,
    onPlayAgain: () -> Unit,
    onHome: () -> Unit,
) {
    val colors = QuizzieTheme.colors
    // Scroll is applied before the inner padding, so the padding scrolls with the content. The
    // card plus three unlock lists can be taller than the screen.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "${summary.correctCount}/${summary.questionCount} correct",
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
                )
                // The total and the breakdown below are shown as the DTO gives them; nothing here
                // checks that they add up.
                Text("+${summary.xpEarned} XP", style = MaterialTheme.typography.titleLarge, color = colors.gold)
                val breakdown = summary.breakdown
                Text(
                    "Base ${breakdown.baseXp} · Bonus ${breakdown.bonusXp} · Perfect ${breakdown.perfectBonus}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text("Best streak ${summary.bestStreak}", color = colors.streakFlame)
                // Same test as levelledUp above; an equal level shows only the plain level.
                if (summary.levelAfter > summary.levelBefore) {
                    Text(
                        "Level up! ${summary.levelBefore} → ${summary.levelAfter}",
                        fontWeight = FontWeight.Bold, color = colors.gold,
                    )
                } else {
                    Text("Level ${summary.levelAfter}")
                }
                Text("+${summary.giltEarned} gilt", color = colors.goldDim)
            }
        }
        if (summary.unlockedThemes.isNotEmpty()) {
            Text("New themes unlocked", fontWeight = FontWeight.Bold)
            // An id not found in quizzieThemes falls back to the raw id, so an unknown theme still
            // gets a line.
            summary.unlockedThemes.forEach { id ->
                Text("🎨 " + (quizzieThemes.firstOrNull { it.id == id }?.name ?: id))
            }
        }
        if (summary.newAchievements.isNotEmpty()) {
            Text("New achievements", fontWeight = FontWeight.Bold)
            summary.newAchievements.forEach { a ->
                Text("${a.icon} ${a.name} — ${a.description}")
            }
        }
        if (summary.newTopicTitles.isNotEmpty()) {
            Text("New topic titles", fontWeight = FontWeight.Bold)
            // A null title falls back to the level, e.g. level 5 in History reads "Level 5 in
            // History".
            summary.newTopicTitles.forEach { t ->
                Text("🏅 " + (t.title ?: "Level ${t.level}") + " in ${t.topicName}")
            }
        }
        Spacer(Modifier.height(4.dp))
        // None of the three buttons navigate themselves; each just invokes the caller's callback.
        Button(onClick = onReview, modifier = Modifier.fillMaxWidth()) { Text("See review") }
        OutlinedButton(onClick = onPlayAgain, modifier = Modifier.fillMaxWidth()) { Text("Play again") }
        TextButton(onClick = onHome, modifier = Modifier.fillMaxWidth()) { Text("Home") }
    }
}
