/*
 * Holds one StateFlow of UiState that the picker renders. On construction it starts two separate
 * coroutines. load() fetches the topics, and a profile read fills currentId. They may finish in
 * either order, and each changes only its own fields through update. pick sets savingId, saves,
 * and clears savingId. On success it sets currentId from the server's reply.
 */
package app.baseline.ui.specialist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.ProfileRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.TopicRepository
import app.baseline.data.dto.TopicDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The topics a player can pick as their specialism, and the pick itself. */
class SpecialistViewModel(
    private val topics: TopicRepository,
    private val profiles: ProfileRepository,
) : ViewModel() {

    /** [currentId] is the specialism the profile reports, null when none is set or the read failed. */
    data class UiState(
        val loading: Boolean = true,
        val error: String? = null,
        val topics: List<TopicDto> = emptyList(),
        val currentId: String? = null,
        val savingId: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    init {
        load()
        // If the profile read fails, the result is dropped: currentId stays null and no error is
        // shown.
        viewModelScope.launch {
            val r = profiles.profile()
            if (r is ApiResult.Success) _state.update { it.copy(currentId = r.data.user.specialistTopic?.id) }
        }
    }

    fun load() {
        // Clearing the error first means a retry shows the spinner, not the old message.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = topics.topics()) {
                is ApiResult.Success -> _state.update { it.copy(loading = false, topics = r.data) }
                is ApiResult.Error -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    /** Saves [topic] as the specialism; [onSaved] runs on success, [onError] gets the message otherwise. */
    fun pick(topic: TopicDto, onSaved: () -> Unit, onError: (String) -> Unit) {
        // One save at a time.
        if (_state.value.savingId != null) return
        // Set synchronously before launching, so a second pick in the same frame is turned away by
        // the guard above.
        _state.update { it.copy(savingId = topic.id) }
        viewModelScope.launch {
            val r = profiles.setSpecialist(topic.id)
            // Cleared before branching, so the cards are enabled again on both success and
            // failure.
            _state.update { it.copy(savingId = null) }
            when (r) {
                is ApiResult.Success -> {
                    // currentId comes from the server's reply, not from the topic passed in.
                    _state.update { it.copy(currentId = r.data.specialistTopic.id) }
                    // Callbacks run in viewModelScope, so they are skipped if the view model is
                    // cleared before the save returns.
                    onSaved()
                }
                is ApiResult.Error -> onError(r.message)
            }
        }
    }

    companion object {
        /**
         * Ignores modelClass and always builds a SpecialistViewModel from the ServiceLocator
         * repositories; the unchecked cast trusts the caller to ask for that class.
         */
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SpecialistViewModel(ServiceLocator.topicRepository, ServiceLocator.profileRepository) as T
        }
    }
}
