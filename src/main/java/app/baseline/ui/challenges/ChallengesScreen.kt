/*
 * Shows the user's duels as a list fetched from the repository and lets them cancel an unfinished
 * one after confirming. ChallengesScreen holds three pieces of state: the loaded list, a load
 * error and the duel picked for cancelling. It fills the first two once through loadChallenges,
 * then shows the error text, a spinner, an empty view or a sectioned list. Each ChallengeCard
 * reports Cancel by setting the picked duel, which opens the confirm dialog. Confirming calls
 * withdrawChallenge and, on success, runs loadChallenges again so the list is rebuilt from the
 * repository.
 */
package app.baseline.ui.challenges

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ChallengeDto
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.util.ApiResult

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/** Every duel you've been part of, split into those waiting on your move
 *  and the rest. Finished duels show the outcome with the scores. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChallengesScreen(
    onBack: () -> Unit,
    onPlay: (String) -> Unit,
    onStartNew: () -> Unit
) {
    // Null means no successful load yet, which separates the spinner state from an empty list that
    // loaded successfully.
    val challenges = remember { mutableStateOf<List<ChallengeDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The duel waiting for cancel confirmation. Any non-null value shows the dialog, and each
    // dialog action sets it back to null.
    val selected = remember { mutableStateOf<ChallengeDto?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here are tied to this composition, so a withdraw still running is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition. The only other reload follows a successful cancel.
    LaunchedEffect(Unit) { loadChallenges(challenges, error) }

    // Both buttons clear the selection before doing anything else, so the dialog closes at once. A
    // withdraw request then runs with no dialog open.
    selected.value?.let { dto ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                Button(onClick = {
                    selected.value = null
                    scope.launch {
                        // A successful cancel reloads the whole list from the repository instead
                        // of editing it locally. A failure shows its message and keeps the list.
                        when (val r = ServiceLocator.metaRepository.withdrawChallenge(dto.id)) {
                            is ApiResult.Success -> loadChallenges(challenges, error)
                            is ApiResult.Error -> snackbar.showSnackbar(r.message)
                        }
                    }
                }) { Text("Cancel duel") }
            },
            dismissButton = {
                TextButton(onClick = { selected.value = null }) { Text("Keep") }
            },
            title = { Text("Cancel duel?") },
            text = {
                Text(
                    "Your ${dto.topicName} duel with ${dto.otherName} will be cancelled. " +
                        "Nobody wins, and you can challenge them again."
                )
            }
        )
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Play History") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        when {
            // Error is checked first, so once a load fails its message is shown instead of the list
            // or the spinner. Nothing here resets error to null.
            error.value != null -> Box(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) { Text(error.value!!) }
            // Reached only when no error is set and no list has arrived yet, meaning the first
            // load is still in flight.
            challenges.value == null -> Box(
                Modifier
                    .padding(padding)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = QuizzieTheme.colors.gold) }
            // A successful load that returns no duels shows EmptyDuels, which has its own New duel
            // button instead of the list's.
            challenges.value.orEmpty().isEmpty() -> EmptyDuels(Modifier.padding(padding), onStartNew)
            else -> {
                // Each duel goes into exactly one section based on yourTurn alone, and the
                // repository's order is kept within each section. A finished duel still lands in
                // "Your turn" if its yourTurn flag is true.
                val yourTurn = challenges.value.orEmpty().filter { it.yourTurn }
                val waiting = challenges.value.orEmpty().filter { !it.yourTurn }
                LazyColumn(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The New duel button is always the first row whenever at least one duel
                    // exists.
                    item { NewDuelButton(onStartNew) }
                    if (yourTurn.isNotEmpty()) {
                        item { SectionHeader("Your turn") }
                        // Both sections share one LazyColumn, so ids must be unique across the
                        // whole list, because a LazyColumn rejects duplicate keys.
                        items(yourTurn, key = { it.id }) {
                            ChallengeCard(it, onPlay, onCancel = { dto -> selected.value = dto })
                        }
                    }
                    if (waiting.isNotEmpty()) {
                        item { SectionHeader("In flight & finished") }
                        items(waiting, key = { it.id }) {
                            ChallengeCard(it, onPlay, onCancel = { dto -> selected.value = dto })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes only one of the two states per call. A success does not clear an earlier error, and an
 * error does not clear the list. Because the screen checks error first, a failed reload replaces a
 * list that is already shown with the error text.
 */
internal suspend fun loadChallenges(
    challenges: MutableState<List<ChallengeDto>?>,
    error: MutableState<String?>
) {
    when (val r = ServiceLocator.metaRepository.challenges()) {
        is ApiResult.Success -> challenges.value = r.data
        is ApiResult.Error -> error.value = r.message
    }
}

@Composable
private fun EmptyDuels(modifier: Modifier, onStartNew: () -> Unit) {
    // Fills the area under the top bar and centres its icon, text and button vertically.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("⚔️", style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(12.dp))
        Text("No duels yet", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "Pick a player and challenge them on any topic — you play first, " +
                "then they take it up.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))
        NewDuelButton(onStartNew)
    }
}

@Composable
private fun NewDuelButton(onStartNew: () -> Unit) {
    // Takes the full width both in the empty view and as the first list row.
    Button(onClick = onStartNew, modifier = Modifier.fillMaxWidth()) { Text("+ New duel") }
}

@Composable
private fun SectionHeader(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/** "today" / "yesterday" / "d MMM" — the day a duel was created, not a full
 *  timestamp. Null on a date that doesn't parse. */
private fun shortDate(iso: String): String? = runCatching {
    // Converts the instant to the device's time zone before taking the day. For example, a duel
    // created at 23:30 UTC falls on the next day for a device at UTC+2. A string that fails to
    // parse is caught by runCatching, returns null, and the card leaves out its date line.
    val date = Instant.parse(iso)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
    // Uses the same system zone as the created date, so "today" and "yesterday" compare days in
    // one zone. Older days use the "d MMM" pattern with the device's default locale.
    val today = LocalDate.now()
    when {
        date == today -> "today"
        date == today.minusDays(1) -> "yesterday"
        else -> date.format(DateTimeFormatter.ofPattern("d MMM"))
    }
}.getOrNull()

@Composable
internal fun ChallengeCard(
    dto: ChallengeDto,
    onPlay: (String) -> Unit,
    onCancel: (ChallengeDto) -> Unit
) {
    val qz = QuizzieTheme.colors
    // Any non-null outcome counts as finished, including values other than "won" and "lost". Those
    // other values get the plain surface colour and fall through to the yourTurn-based status and
    // body text.
    val finished = dto.outcome != null
    // A win gets a light success tint and a loss a light danger tint. Every other case uses the
    // theme's surface colour.
    val background = when (dto.outcome) {
        "won" -> qz.success.copy(alpha = 0.12f)
        "lost" -> qz.danger.copy(alpha = 0.1f)
        else -> MaterialTheme.colorScheme.surface
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = background)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        dto.topicName,
                        fontWeight = FontWeight.Bold,
                        color = qz.goldDim,
                        style = MaterialTheme.typography.labelLarge
                    )
                    val date = shortDate(dto.createdAt)
                    if (date != null) {
                        Text(
                            date,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Outcome is checked before yourTurn, so a finished duel shows its result even if
                // yourTurn is still true.
                val status = when {
                    dto.outcome == "won" -> "🏆 Won"
                    dto.outcome == "lost" -> "Lost"
                    dto.yourTurn -> "Your turn"
                    else -> "Waiting"
                }
                Text(
                    status,
                    color = if (dto.outcome == "won") qz.success else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // The score lists the winner's count first. If yourCorrect is 7 and theirCorrect is 4,
            // a win reads "7–4". If theirCorrect is 8 and yourCorrect is null, a loss reads "8–0",
            // because a missing count shows as 0. The "/10" in the your-turn line is fixed text.
            val body = when {
                dto.outcome == "won" ->
                    "You beat ${dto.otherName} · ${dto.yourCorrect ?: 0}–${dto.theirCorrect ?: 0}"
                dto.outcome == "lost" ->
                    "${dto.otherName} won · ${dto.theirCorrect ?: 0}–${dto.yourCorrect ?: 0}"
                dto.yourTurn ->
                    "${dto.otherName} scored ${dto.theirCorrect ?: 0}/10. Beat it!"
                // For a pending duel, the role decides whose half is outstanding. The challenger
                // sees that they haven't finished, and anyone else sees that they are waiting for
                // the other player.
                dto.state == "pending" && dto.role == "challenger" ->
                    "You haven't finished your half yet."
                dto.state == "pending" ->
                    "Waiting for ${dto.otherName} to play their half."
                dto.role == "challenger" ->
                    "Waiting for ${dto.otherName} to take up your duel."
                else -> "In progress with ${dto.otherName}."
            }
            Text(body, style = MaterialTheme.typography.bodyMedium)

            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Cancel appears only while the outcome is null. Play depends only on yourTurn, so
                // an unfinished duel on your turn shows both buttons.
                if (!finished) {
                    TextButton(onClick = { onCancel(dto) }) { Text("Cancel") }
                }
                // Play hands only the duel's id to onPlay. The card passes no other data to the
                // caller.
                if (dto.yourTurn) {
                    Button(onClick = { onPlay(dto.id) }) { Text("Play") }
                }
            }
        }
    }
}
