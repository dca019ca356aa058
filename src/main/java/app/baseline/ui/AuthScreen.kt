package app.baseline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.ui.theme.QuizzieTheme
import app.baseline.ui.theme.ThemedBackdrop
import app.baseline.util.ApiResult
import kotlinx.coroutines.launch

/** Sign in, or create an account, with a username and a password. */
@Composable
fun AuthScreen(onLoggedIn: () -> Unit) {
    val auth = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed fields across configuration changes, while busy and error
    // use remember and reset.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit(register: Boolean) {
        // The check runs before trimming, so an all-space username is rejected here. The username
        // is trimmed when sent; the password never is.
        if (username.isBlank() || password.isBlank()) {
            error = "Enter a username and a password."
            return
        }
        // busy disables both buttons until the call returns, so a second submit cannot start
        // meanwhile.
        busy = true
        error = null
        scope.launch {
            val result = if (register) auth.register(username.trim(), password) else auth.login(username.trim(), password)
            // busy is cleared before the result is handled, for both success and error.
            busy = false
            // Success hands control to onLoggedIn; an error shows its message under the fields.
            when (result) {
                is ApiResult.Success -> onLoggedIn()
                is ApiResult.Error -> error = result.message
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        ThemedBackdrop(Modifier.matchParentSize())
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Quizzie", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
            Text("Sign in to play", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = QuizzieTheme.colors.danger) }
            Button(onClick = { submit(register = false) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Sign in")
            }
            OutlinedButton(onClick = { submit(register = true) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Create account")
            }
        }
    }
}
