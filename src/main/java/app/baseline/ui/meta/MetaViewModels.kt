/*
 * View models behind the board and stats screens. Each one exposes a single immutable UiState
 * through a StateFlow and starts loading in viewModelScope as soon as it is created. LoadViewModel
 * wraps any one suspend fetch. TopicLeaderboardViewModel adds a selected board and drops replies
 * meant for a board no longer selected. PlayerStatsViewModel loads stats at creation and the duel
 * topic list only when asked. Each class has a factory that wires in the passed fetch or
 * ServiceLocator repositories, so Compose's viewModel() can build it with arguments.
 */
package app.baseline.ui.meta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.MetaRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.TopicRepository
import app.baseline.data.dto.PlayerStatsResponse
import app.baseline.data.dto.TopicBoardEntryDto
import app.baseline.data.dto.TopicDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The boards a topic leaderboard offers: the query value and its label. */
val TopicBoards = listOf("xp" to "By XP", "streak" to "Best streak")

/** One thing loaded from the server and shown as it is: the hub's topics, the global board, your stats. */
class LoadViewModel<T>(private val fetch: suspend () -> ApiResult<T>) : ViewModel() {
    // loading starts true because load runs in init, so the first frame already shows the spinner.
    data class UiState<T>(val loading: Boolean = true, val data: T? = null, val error: String? = null)

    private val _state = MutableStateFlow(UiState<T>())
    val state: StateFlow<UiState<T>> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Clearing the error before the request lets a retry replace the message with the spinner;
        // earlier data stays until the reply.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Success replaces the whole state, which drops any earlier error. Failure keeps the
            // last data and only adds the message.
            when (val r = fetch()) {
                is ApiResult.Success -> _state.update { UiState(loading = false, data = r.data) }
                is ApiResult.Error -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    companion object {
        /**
         * Each call builds a new factory around its fetch. The factory is only used when the owner
         * holds no matching view model yet, so an existing instance keeps its original fetch.
         */
        fun <T> factory(fetch: suspend () -> ApiResult<T>) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = LoadViewModel(fetch) as VM
        }
    }
}

/** One topic's board; [UiState.board] is the board shown, switched with [select]. */
class TopicLeaderboardViewModel(private val meta: MetaRepository, private val topicId: String) : ViewModel() {
    /**
     * The default board is the first entry of TopicBoards, whose query value is "xp".
     */
    data class UiState(
        val board: String = TopicBoards.first().first,
        val loading: Boolean = true,
        val entries: List<TopicBoardEntryDto> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init { load() }

    fun select(board: String) {
        // Reselecting the current board returns early, so tapping the active chip neither clears
        // nor reloads the board.
        if (board == _state.value.board) return
        // A fresh UiState clears the previous board's entries and error and sets loading. This
        // means the old rows never appear under the new chip.
        _state.update { UiState(board = board) }
        load()
    }

    fun load() {
        // The board is captured before launching, so the reply can be checked against the
        // selection once it arrives.
        val board = _state.value.board
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val r = meta.topicLeaderboard(topicId, board)
            // An answer for a board no longer selected is dropped.
            if (_state.value.board != board) return@launch
            when (r) {
                is ApiResult.Success -> _state.update { it.copy(loading = false, entries = r.data.entries) }
                is ApiResult.Error -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    companion object {
        fun factory(topicId: String) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TopicLeaderboardViewModel(ServiceLocator.metaRepository, topicId) as T
        }
    }
}

/** A player's public stats, and the topics to pick from for a topic duel. */
class PlayerStatsViewModel(
    private val meta: MetaRepository,
    private val topicRepo: TopicRepository,
    private val userId: String,
) : ViewModel() {
    data class UiState(
        val loading: Boolean = true,
        val stats: PlayerStatsResponse? = null,
        val error: String? = null,
        val topics: List<TopicDto> = emptyList(),
        val topicsError: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Only the stats fields are reset here; topics and topicsError are left as they are.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = meta.playerStats(userId)) {
                is ApiResult.Success -> _state.update { it.copy(loading = false, stats = r.data) }
                is ApiResult.Error -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    /** Loads the topics for the duel picker; a list already loaded is kept. */
    fun loadTopics() {
        // Only a non-empty list counts as loaded, so an empty successful reply means the next call
        // fetches again.
        if (_state.value.topics.isNotEmpty()) return
        // Only the old error is cleared; there is no loading flag for topics, so nothing changes
        // on screen until the reply arrives.
        _state.update { it.copy(topicsError = null) }
        viewModelScope.launch {
            when (val r = topicRepo.topics()) {
                is ApiResult.Success -> _state.update { it.copy(topics = r.data) }
                is ApiResult.Error -> _state.update { it.copy(topicsError = r.message) }
            }
        }
    }

    companion object {
        fun factory(userId: String) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PlayerStatsViewModel(ServiceLocator.metaRepository, ServiceLocator.topicRepository, userId) as T
        }
    }
}
