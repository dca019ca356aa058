/*
 * Keeps player settings in a preferences DataStore reached through context.settingsDataStore. Each
 * setting is read as a Flow mapped from the store's data, with a fallback used whenever its key is
 * absent, and is written by a suspend setter that edits that one key. Equipped items are flattened
 * to "slot|id" strings when written and parsed back into a map when read.
 */
package app.baseline.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {

    private val themeKey = stringPreferencesKey("theme_id")
    private val levelKey = intPreferencesKey("cached_level")
    private val hapticsKey = booleanPreferencesKey("haptics_enabled")
    private val soundKey = booleanPreferencesKey("sound_enabled")
    private val ownedThemesKey = stringSetPreferencesKey("owned_themes")
    private val lastModeKey = stringPreferencesKey("last_play_mode")
    private val equippedKey = stringSetPreferencesKey("equipped_slots")

    /**
     * Emits the stored value again on every store change, falling back to "gilded" until a theme
     * is saved.
     */
    val themeId: Flow<String> =
        context.settingsDataStore.data.map { it[themeKey] ?: "gilded" }

    val cachedLevel: Flow<Int> =
        context.settingsDataStore.data.map { it[levelKey] ?: 1 }

    val ownedThemes: Flow<Set<String>> =
        context.settingsDataStore.data.map { it[ownedThemesKey] ?: emptySet() }

    val hapticsEnabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[hapticsKey] ?: true }

    val soundEnabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[soundKey] ?: true }

    val lastPlayMode: Flow<String> =
        context.settingsDataStore.data.map { it[lastModeKey] ?: "round" }

    // Equipped items: slot name → id, stored as "slot|id" strings
    val equipped: Flow<Map<String, String>> =
        context.settingsDataStore.data.map { prefs ->
            (prefs[equippedKey] ?: emptySet()).mapNotNull {
                // Splits on the first '|', so "hat|a|b" becomes hat to "a|b"; entries with no '|'
                // or an empty slot name (idx 0 or -1) are dropped.
                val idx = it.indexOf('|')
                if (idx > 0) it.substring(0, idx) to it.substring(idx + 1) else null
            }.toMap()
        }

    suspend fun setThemeId(id: String) {
        context.settingsDataStore.edit { it[themeKey] = id }
    }

    suspend fun setCachedLevel(level: Int) {
        context.settingsDataStore.edit { it[levelKey] = level }
    }

    suspend fun setHapticsEnabled(on: Boolean) {
        context.settingsDataStore.edit { it[hapticsKey] = on }
    }

    suspend fun setSoundEnabled(on: Boolean) {
        context.settingsDataStore.edit { it[soundKey] = on }
    }

    suspend fun setLastPlayMode(mode: String) {
        context.settingsDataStore.edit { it[lastModeKey] = mode }
    }

    /**
     * Replaces the whole set rather than merging with what is stored.
     */
    suspend fun setOwnedThemes(ids: Set<String>) {
        context.settingsDataStore.edit { it[ownedThemesKey] = ids }
    }

    suspend fun addOwnedTheme(id: String) {
        // Reads and rewrites the set inside one edit transaction, so concurrent adds are not lost;
        // adding an id already present leaves the set unchanged.
        context.settingsDataStore.edit { prefs ->
            prefs[ownedThemesKey] = (prefs[ownedThemesKey] ?: emptySet()) + id
        }
    }

    suspend fun setEquipped(map: Map<String, String>) {
        // Overwrites every stored slot; an empty map clears all equipped items.
        context.settingsDataStore.edit {
            it[equippedKey] = map.entries.map { e -> "${e.key}|${e.value}" }.toSet()
        }
    }
}
