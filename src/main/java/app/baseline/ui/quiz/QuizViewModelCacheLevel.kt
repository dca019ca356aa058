package app.baseline.ui.quiz

import androidx.lifecycle.viewModelScope

import app.baseline.data.ServiceLocator

import kotlinx.coroutines.launch

/** Persists the player's level in the settings store. */
internal fun QuizViewModel.cacheLevel(level: Int) {
    // The write runs in viewModelScope, so it is cancelled if the view model is cleared first.
    viewModelScope.launch {
        ServiceLocator.settingsStore.setCachedLevel(level)
    }
}
