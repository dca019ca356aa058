package app.baseline.ui.fixit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.MetaRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.CorrectRequest
import app.baseline.data.dto.CorrectResponse
import app.baseline.data.dto.FixitQuestionDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The fix-it queue: flagged questions to correct or remove from the game. */
class FixitViewModel(private val repo: MetaRepository) : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val error: String? = null,
        val items: List<FixitQuestionDto> = emptyList(),
        /** Set while a correction or removal is on its way to the server. */
        val saving: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    init {
        load()
    }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.fixitQueue()) {
                is ApiResult.Success -> _state.update { it.copy(loading = false, items = r.data) }
                is ApiResult.Error -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    /**
     * Saves a correction of [dto]. On success the question leaves the queue and [done] gets true
     * with the XP message; on failure it stays and [done] gets false with the server's message.
     */
    fun correct(dto: FixitQuestionDto, req: CorrectRequest, done: (Boolean, String) -> Unit) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val r = repo.correctQuestion(dto.id, req)
            settle(dto, r, "Fixed", done)
        }
    }

    /** Removes [dto] from the game; on success it leaves the queue. [done] gets the message to show. */
    fun remove(dto: FixitQuestionDto, done: (Boolean, String) -> Unit) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val r = repo.removeQuestion(dto.id)
            settle(dto, r, "Removed from the game", done)
        }
    }

    private fun settle(dto: FixitQuestionDto, r: ApiResult<CorrectResponse>, what: String, done: (Boolean, String) -> Unit) {
        when (r) {
            is ApiResult.Success -> {
                _state.update { s -> s.copy(saving = false, items = s.items.filter { it.id != dto.id }) }
                done(true, outcomeMessage(what, r.data))
            }
            is ApiResult.Error -> {
                _state.update { it.copy(saving = false) }
                done(false, r.message)
            }
        }
    }

    companion object {
        /** "Fixed — +40 XP · Level up! You're level 3" and the like. */
        fun outcomeMessage(what: String, res: CorrectResponse): String = buildString {
            append(what)
            append(if (res.xpAwarded > 0) " — +${res.xpAwarded} XP." else ".")
            if (res.leveledUp) append(" Level up! You're level ${res.level}.")
        }

        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FixitViewModel(ServiceLocator.metaRepository) as T
        }
    }
}
