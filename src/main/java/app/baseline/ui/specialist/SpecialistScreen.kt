/*
 * Wraps SpecialistPicker in a Scaffold whose top bar holds a title and a back arrow, padding the
 * picker below that bar. The arrow and the lambda handed to the picker both end in onBack.
 */
package app.baseline.ui.specialist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The "Switch my specialism" leaf. It hosts [SpecialistPicker] under a top bar with a
 * back arrow and shares its snackbar host with the picker; once a specialism is
 * chosen the screen navigates back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpecialistScreen(onBack: () -> Unit) {
    // remember keeps one SnackbarHostState across recompositions, so a message queued by the
    // picker survives while the screen redraws.
    val snackbar = remember { SnackbarHostState() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Switch my specialism") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The button shows only an icon, so this description is what accessibility
                        // services read out.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The picker gets the same snackbar state that the Scaffold's host displays, so its
            // messages appear on this screen.
            SpecialistPicker(
                "Switch my specialism",
                { onBack() },
                snackbar,
            )
        }
    }
}
