package app.baseline.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/**
 * Haptics and sound switches with their previews, links to themes, specialism and the fix-it
 * queue, the data export and signing out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    onThemes: () -> Unit,
    onSpecialist: () -> Unit,
    onFixit: () -> Unit,
) {
    val settings = ServiceLocator.settingsStore
    val feedback = ServiceLocator.feedback
    // Both switches show as on until the store emits its stored values.
    val haptics by settings.hapticsEnabled.collectAsState(initial = true)
    val sound by settings.soundEnabled.collectAsState(initial = true)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    // exporting guards against a second export request while one is running.
    var exporting by remember { mutableStateOf(false) }
    var exportText by remember { mutableStateOf<String?>(null) }
    var signingOut by remember { mutableStateOf(false) }

    // The dialog is shown while exportText is non-null. Share opens the chooser with
    // FLAG_ACTIVITY_NEW_TASK, so it also works when context is not an activity.
    exportText?.let { text ->
        AlertDialog(
            onDismissRequest = { exportText = null },
            title = { Text("Your data") },
            text = {
                Box(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, "Share my data").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text("Share") }
            },
            dismissButton = { TextButton(onClick = { exportText = null }) { Text("Close") } },
        )
    }

    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        // A transparent container lets the themed backdrop behind the scaffold show through.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text("Settings") },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                    },
                    colors = backdropBarColors(),
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Card(Modifier.fillMaxWidth()) {
                    // The switch shows the stored value, not local state, so it moves only after
                    // the flow emits the written value.
                    SwitchRow(
                        title = "Haptics",
                        subtitle = "Buzz on taps, answers and milestones.",
                        checked = haptics,
                        onChange = { on -> scope.launch { settings.setHapticsEnabled(on) } },
                        previewLabel = "Preview haptics",
                        onPreview = { feedback.previewHaptic() },
                    )
                    SwitchRow(
                        title = "Sound",
                        subtitle = "Chimes and ticks as you play.",
                        checked = sound,
                        onChange = { on -> scope.launch { settings.setSoundEnabled(on) } },
                        previewLabel = "Preview sound",
                        onPreview = { feedback.previewSound() },
                    )
                }
                Card(Modifier.fillMaxWidth()) {
                    LinkRow(Icons.Default.Palette, "Themes", "Wear a theme you've unlocked.", onThemes)
                    LinkRow(Icons.Default.Star, "Specialism", "Switch the topic you know best.", onSpecialist)
                    LinkRow(Icons.Default.Build, "Fix-it queue", "Mend flagged questions for bonus XP.", onFixit)
                }
                Card(Modifier.fillMaxWidth()) {
                    LinkRow(Icons.Default.Download, "Export my data", "Everything we hold about you, as text.", {
                        // Taps are ignored while an export is running.
                        if (!exporting) {
                            exporting = true
                            scope.launch {
                                when (val r = ServiceLocator.metaRepository.exportData()) {
                                    is ApiResult.Success -> exportText = r.data
                                    is ApiResult.Error -> snackbar.showSnackbar(r.message)
                                }
                                // showSnackbar suspends until the snackbar is dismissed, so after
                                // an error the row stays locked until then.
                                exporting = false
                            }
                        }
                    })
                }
                // signingOut is never cleared here, because onSignOut replaces the whole nav host
                // with the sign-in screen.
                OutlinedButton(
                    onClick = {
                        signingOut = true
                        scope.launch {
                            // logout is awaited first, so the login flag flips only once it has
                            // returned.
                            ServiceLocator.authRepository.logout()
                            onSignOut()
                        }
                    },
                    enabled = !signingOut,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = QuizzieTheme.colors.danger)
                    Text("Sign out", modifier = Modifier.padding(start = 8.dp), color = QuizzieTheme.colors.danger)
                }
            }
        }
    }
}

@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    previewLabel: String,
    onPreview: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The whole row is the toggle target with the Switch role, so screen readers announce a
        // single switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A null onCheckedChange makes the switch display-only. Taps on it are handled by the
            // row, so one tap flips the setting once.
            Switch(checked = checked, onCheckedChange = null)
        }
        // The preview button sits outside the toggleable row, so a preview never flips the
        // setting.
        TextButton(onClick = onPreview, modifier = Modifier.padding(start = 8.dp)) { Text(previewLabel) }
    }
}

@Composable
private fun LinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The icon is decorative; the title text beside it carries the meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
