/*
 * Holds the home screen's state: the player's profile, a loading flag, and whether today's daily
 * has been played. These come from two independent server reads. refresh starts both reads in
 * separate coroutines, so either may finish first, and each one updates only its own fields of the
 * shared state. A conflated channel carries a one-shot onboarding signal, which the screen
 * collects apart from the state.
 */
package app.baseline.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.MetaRepository
import app.baseline.data.ProfileRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ProfileResponse
import app.baseline.util.ApiResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Home hub: the player's profile and whether today's daily is played. */
class HomeViewModel(
    private val profiles: ProfileRepository,
    private val meta: MetaRepository,
) : ViewModel() {

    /** [dailyPlayed] stays null until the daily status has been read. */
    data class UiState(
        val profile: ProfileResponse? = null,
        val loading: Boolean = false,
        val dailyPlayed: Boolean? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * CONFLATED keeps at most one pending signal, so several refreshes before the screen collects
     * do not stack up prompts, and send never suspends.
     */
    private val onboarding = Channel<Unit>(Channel.CONFLATED)

    /** Emits when the profile shows a player who has not picked a specialist topic yet. */
    val needsOnboarding: Flow<Unit> = onboarding.receiveAsFlow()

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            val result = profiles.profile()
            // On failure the profile already shown is kept rather than cleared, so a failed
            // refresh leaves the last good data on screen.
            _state.update { it.copy(loading = false, profile = (result as? ApiResult.Success)?.data ?: it.profile) }
            // The signal is sent only after a successful read whose user has a null
            // specialistTopic; a failed read never triggers onboarding.
            if (result is ApiResult.Success && result.data.user.specialistTopic == null) onboarding.send(Unit)
        }
        /**
         * The daily status is read in its own coroutine, so it does not wait on the profile call.
         * On failure dailyPlayed keeps its previous value, which is null on a first load.
         */
        viewModelScope.launch {
            val daily = meta.dailyStatus()
            if (daily is ApiResult.Success) _state.update { it.copy(dailyPlayed = daily.data.played) }
        }
    }

    companion object {
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                HomeViewModel(ServiceLocator.profileRepository, ServiceLocator.metaRepository) as T
        }
    }
}
