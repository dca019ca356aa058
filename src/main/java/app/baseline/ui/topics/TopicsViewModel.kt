package app.baseline.ui.topics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.ServiceLocator
import app.baseline.data.TopicRepository
import app.baseline.data.dto.TopicDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Topic matrix + create topic. A near-duplicate reconciles to the
 * existing topic (merged=true), which the screen surfaces as a friendly
 * notice. A "semantic" or "alias" near-duplicate is NOT silently folded
 * in: it surfaces an explicit "covered by X — jump in, or start your
 * own?" prompt.
 */
class TopicsViewModel(private val repo: TopicRepository) : ViewModel() {

    /** A semantic near-duplicate surfaced for the user. */
    data class MergeSuggestion(
        /** What the user meant to create. */
        val proposedName: String,
        /** The canonical topic it was folded into. */
        val intoName: String,
    )

    data class UiState(
        val loading: Boolean = true,
        val error: String? = null,
        val topics: List<TopicDto> = emptyList(),
        val newTopicName: String = "",
        val creating: Boolean = false,
        /** One-shot user-facing message (merge acknowledgement / errors). */
        val notice: String? = null,
        /** Present while a semantic near-duplicate awaits the user's choice. */
        val mergeSuggestion: MergeSuggestion? = null,
        /**
         * The learner's declared specialist topic, when they have one.
         * Pulled once when the screen opens; stays null when the profile
         * read failed.
         */
        val specialistTopicId: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * load() and the profile read run as separate coroutines, so either may finish first; each
     * updates only its own fields.
     */
    init {
        load()
        // Best-effort: the specialist badge is garnish, never load-bearing.
        viewModelScope.launch {
            // A failed profile read is ignored, leaving specialistTopicId null; the topic list
            // does not depend on it.
            when (val result = ServiceLocator.profileRepository.profile()) {
                is ApiResult.Success -> _state.update {
                    it.copy(specialistTopicId = result.data.user.specialistTopic?.id)
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    fun load() {
        // Clears a stale error before each fetch so a retry does not show the old message while
        // loading.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = repo.topics()) {
                is ApiResult.Success ->
                    _state.update {
                        it.copy(
                            loading = false,
                            topics = result.data,
                        )
                    }
                is ApiResult.Error -> _state.update {
                    it.copy(loading = false, error = result.message)
                }
            }
        }
    }

    fun onNewTopicNameChange(value: String) {
        // Input is capped at 60 characters as typed, so a pasted longer name is cut rather than
        // rejected.
        _state.update { it.copy(newTopicName = value.take(60)) }
    }

    /**
     * Create the topic. A near-duplicate returns the canonical topic;
     * we surface the redirect instead of silently listing an unfamiliar
     * name.
     */
    fun createTopic() {
        val name = _state.value.newTopicName.trim()
        // Rejects names under two characters after trimming, and ignores taps while a create is in
        // flight so two requests are never sent at once.
        if (name.length < 2 || _state.value.creating) return

        submitCreate(name, forceNew = false)
    }

    /**
     * "Make it its own topic" — the learner chose to NOT fold into the
     * suggested canonical topic. Re-submits with `forceNew=true` so
     * the server creates the fresh topic.
     */
    fun makeItsOwnTopic() {
        val suggestion = _state.value.mergeSuggestion ?: return
        // The suggestion is cleared before re-submitting, so a second tap returns at the null
        // check instead of sending a duplicate forced create.
        _state.update { it.copy(mergeSuggestion = null) }
        submitCreate(suggestion.proposedName, forceNew = true)
    }

    /**
     * "Jump in" — the learner accepted the covered-by suggestion. No
     * server call: we just bow out with a friendly lead.
     */
    fun acceptSuggestion() {
        // No server call is made here; only state changes, and newTopicName is cleared so the
        // field resets after accepting.
        val suggestion = _state.value.mergeSuggestion ?: return
        _state.update {
            it.copy(
                newTopicName = "",
                mergeSuggestion = null,
                notice = "\"${suggestion.proposedName}\" is covered by " +
                    "${suggestion.intoName} — jump in!",
            )
        }
    }

    private fun submitCreate(name: String, forceNew: Boolean) {
        _state.update { it.copy(creating = true) }
        viewModelScope.launch {
            when (val result = repo.createTopic(name, forceNew)) {
                is ApiResult.Success -> {
                    val response = result.data
                    val semanticMerge = response.merged &&
                        (response.mergeKind == "semantic" ||
                            response.mergeKind == "alias")
                    // Only a first submission stops for a prompt on a semantic or alias merge;
                    // after "make it its own topic" (forceNew=true) any merge the server still
                    // reports falls through to the plain notice, so the user is never asked twice.
                    if (semanticMerge && !forceNew) {
                        // Explicit choice, never a silent fold —
                        // "alias" needs confirmation too.
                        val proposed = response.mergedFrom ?: name
                        _state.update {
                            it.copy(
                                creating = false,
                                mergeSuggestion = MergeSuggestion(
                                    proposedName = proposed,
                                    intoName = response.topic.name,
                                ),
                            )
                        }
                    } else {
                        val notice = if (response.merged) {
                            "\"${response.mergedFrom ?: name}\" is already " +
                                "covered by ${response.topic.name} — jump in!"
                        } else {
                            "${response.topic.name} created — fresh questions " +
                                "are being written!"
                        }
                        _state.update {
                            it.copy(
                                newTopicName = "",
                                creating = false,
                                notice = notice,
                            )
                        }
                        // A created/merged topic should now appear in
                        // the matrix alongside the rest.
                        load()
                    }
                }
                is ApiResult.Error -> _state.update {
                    // A failed create reuses notice for the error text, and keeps newTopicName so
                    // the user can retry.
                    it.copy(creating = false, notice = result.message)
                }
            }
        }
    }

    /** Called by the screen after it shows the notice once. */
    fun noticeShown() {
        // The screen calls this after showing a notice once, so a recomposition or rotation does
        // not show it again.
        _state.update { it.copy(notice = null) }
    }

    companion object {
        /**
         * Always builds the view model from ServiceLocator.topicRepository, whatever modelClass is
         * asked for; the unchecked cast relies on callers requesting TopicsViewModel.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TopicsViewModel(ServiceLocator.topicRepository) as T
        }
    }
}
