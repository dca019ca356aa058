package app.baseline.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.ServiceLocator
import app.baseline.data.StoreRepository
import app.baseline.data.dto.StoreItemDto
import app.baseline.data.dto.VaultDto
import app.baseline.data.dto.WearableTitleDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Emporium store screen: lists the store stock, buys items with gilt, and equips owned cosmetics, titles, card
 * backgrounds and card frames.
 */
class EmporiumViewModel(private val repo: StoreRepository) : ViewModel() {

    /** Full UI snapshot for one screen render. [UiState.items] is the store's current stock; [UiState.equipped]
     *  maps each slot to the key worn in it, mirrored from the settings store. */
    data class UiState(
        val loading: Boolean = true,
        val error: String? = null,
        val gilt: Int = 0,
        val items: List<StoreItemDto> = emptyList(),
        val vault: VaultDto? = null,    // null until the store loads
        val equipped: Map<String, String?> = emptyMap(),    // slot → key
        val titles: List<WearableTitleDto> = emptyList(),   // wearable titles
        val buyingKey: String? = null,
        val message: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Store and titles load in parallel coroutines, so either may land in the state first.
     */
    init {
        refresh()
        loadTitles()
        // Keep the equipped slots in sync with the settings store
        viewModelScope.launch {
            // The collector lives as long as viewModelScope, and each emission replaces the whole
            // equipped map rather than merging into it.
            ServiceLocator.settingsStore.equipped.collect { latest ->
                _state.update { it.copy(equipped = latest) }
            }
        }
    }

    private fun loadTitles() {
        viewModelScope.launch {
            when (val r = ServiceLocator.profileRepository.titles()) {
                is ApiResult.Success -> _state.update { it.copy(titles = r.data.titles) }
                else -> Unit    // errors are ignored
            }
        }
    }

    /**
     * Apply a theme locally through the settings store.
     */
    fun applyTheme(themeId: String, name: String) {
        // The theme is stored locally only; no server call is made, so this cannot fail with an
        // error message.
        viewModelScope.launch {
            ServiceLocator.settingsStore.setThemeId(themeId)
            ServiceLocator.feedback.optionTap()
            _state.update { it.copy(message = "Wearing the $name theme.") }
        }
    }

    /**
     * Toggle wearing a cosmetic: equip it to its slot or clear the slot. Shows a short message either way.
     */
    fun toggleEquip(item: StoreItemDto) {
        val kind = item.kind
        // Whether the item is worn is read once, before the request; the same snapshot picks both
        // the value sent and the message shown, even if the slot changes while the request is in
        // flight.
        val wearing = _state.value.equipped[kind] == item.key
        viewModelScope.launch {
            // Sending null as the key clears the slot; the equipped map itself is not touched here
            // and only changes when the settings store emits.
            when (val r = ServiceLocator.profileRepository.equip(kind, if (wearing) null else item.key)) {
                is ApiResult.Success -> {
                    ServiceLocator.feedback.optionTap()
                    _state.update { it.copy(message = if (wearing) "${item.name} put away." else "Wearing ${item.name}.") }
                }
                is ApiResult.Error -> _state.update { it.copy(message = r.message) }
            }
        }
    }

    /** Equip a card background theme. Pass null to clear. */
    fun equipCardTheme(themeId: String?) {
        viewModelScope.launch {
            when (val r = ServiceLocator.profileRepository.equip("cardTheme", themeId)) {
                is ApiResult.Success -> {
                    ServiceLocator.feedback.optionTap()
                    _state.update { it.copy(message = if (themeId == null) "Card background cleared." else "Card background set.") }
                }
                is ApiResult.Error -> _state.update { it.copy(message = r.message) }
            }
        }
    }

    /** Equip a card frame. Pass null to clear. */
    fun equipCardFrame(frameKey: String?) {
        viewModelScope.launch {
            // A null frameKey clears the frame slot and picks the "cleared" message.
            when (val r = ServiceLocator.profileRepository.equip("cardFrame", frameKey)) {
                is ApiResult.Success -> {
                    ServiceLocator.feedback.optionTap()
                    _state.update { it.copy(message = if (frameKey == null) "Card frame cleared." else "Card frame set.") }
                }
                is ApiResult.Error -> _state.update { it.copy(message = r.message) }
            }
        }
    }

    /** Toggle wearing a title: equip it, or clear the title slot if it is already worn. */
    fun toggleTitle(title: WearableTitleDto) {
        // Titles are read from the "titleKey" slot of the equipped map but written through the
        // "title" slot below; both names must stay as they are for the toggle to detect a worn
        // title.
        val wearing = _state.value.equipped["titleKey"] == title.key
        viewModelScope.launch {
            when (val r = ServiceLocator.profileRepository.equip("title", if (wearing) null else title.key)) {
                is ApiResult.Success -> {
                    ServiceLocator.feedback.optionTap()
                    _state.update { it.copy(message = if (wearing) "Title put away." else "Wearing “${title.name}”.") }
                }
                is ApiResult.Error -> _state.update { it.copy(message = r.message) }
            }
        }
    }

    /**
     * Fetch the store snapshot from the server: gilt, items and vault.
     */
    fun refresh() {
        viewModelScope.launch {
            // On failure the previous gilt, items and vault are kept; only loading and error
            // change.
            when (val r = repo.store()) {
                is ApiResult.Success -> _state.update {
                    // A successful load clears any earlier error, so a retry after a failure
                    // replaces the error view.
                    it.copy(loading = false, error = null, gilt = r.data.gilt, items = r.data.items, vault = r.data.vault)
                }
                is ApiResult.Error -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    fun buy(item: StoreItemDto) {
        // Only one purchase runs at a time: a second tap while any buy is pending is dropped, not
        // queued.
        if (_state.value.buyingKey != null) return
        // Setting buyingKey here, before launching, means the guard above sees it on the very next
        // call, even before the coroutine starts.
        _state.update { it.copy(buyingKey = item.key) }
        viewModelScope.launch {
            when (val res = repo.buy(item.key)) {
                is ApiResult.Success -> {
                    ServiceLocator.feedback.purchase()
                    // Record a bought theme as owned so Apply shows without a store refetch
                    item.themeId?.let { ServiceLocator.settingsStore.addOwnedTheme(it) }
                    // Only the bought item is updated in place; the rest of the list keeps its
                    // current values until the next refresh.
                    _state.update {
                        it.copy(
                            gilt = res.data.gilt,
                            // Lifelines report their quantity; other kinds become owned
                            items = it.items.map { i -> if (i.key == item.key) i.copy(quantity = res.data.quantity, owned = i.kind != "lifeline") else i },
                            buyingKey = null,
                            message = when (item.kind) {
                                "theme" -> "${item.name} is yours — tap Apply to wear it."
                                "lifeline" -> "${item.name} added to your satchel."
                                else -> "${item.name} is yours — tap Apply to put it on."
                            },
                        )
                    }
                }
                is ApiResult.Error -> _state.update { it.copy(buyingKey = null, message = res.message) }
            }
        }
    }

    /**
     * Clear the shown message; it is a one-shot banner.
     */
    fun consumeMessage() { _state.update { it.copy(message = null) } }

    companion object {
        /**
         * Each create call builds a new view model with the repository from ServiceLocator,
         * whatever modelClass is asked for.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                EmporiumViewModel(ServiceLocator.storeRepository) as T
        }
    }
}
