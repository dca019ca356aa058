package app.baseline.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import app.baseline.ui.specialist.SpecialistPicker
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.ui.theme.backdropBarColors

/**
 * First run for a player with no specialist topic: they pick one, and [onFinish] takes them
 * back to home once it is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { TopAppBar(title = { Text("Welcome to Quizzie") }, colors = backdropBarColors()) },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                SpecialistPicker("Pick your specialism", onFinish, snackbar)
            }
        }
    }
}
