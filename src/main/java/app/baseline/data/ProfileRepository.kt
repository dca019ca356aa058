package app.baseline.data

import app.baseline.data.dto.EquipRequest
import app.baseline.data.dto.EquipResponse
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.ProfileResponse
import app.baseline.data.dto.SetSpecialistRequest
import app.baseline.data.dto.SetSpecialistResponse
import app.baseline.data.dto.ThemeSyncRequest
import app.baseline.data.dto.TitlesResponse
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

class ProfileRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
    private val settingsStore: SettingsStore,
) {
    /** Single round trip; cache the level/themes/cosmetics piggyback. */
    suspend fun profile(): ApiResult<ProfileResponse> {
        val result = safeCall(errorAdapter) { api.profile() }
        // The caches are written only on success, so a failed call leaves the previously cached
        // level, themes and equipped map in place.
        if (result is ApiResult.Success) {
            settingsStore.setCachedLevel(result.data.user.level)
            // Store the server's list of unlocked themes as the owned set.
            settingsStore.setOwnedThemes(result.data.unlockedThemes.toSet())
            // The whole equipped map from the response replaces the cached one; it is not merged
            // with it.
            settingsStore.setEquipped(result.data.equipped)
        }
        return result
    }

    /**
     * A null topicId is passed through to the request unchanged.
     */
    suspend fun setSpecialist(topicId: String?): ApiResult<SetSpecialistResponse> =
        safeCall(errorAdapter) { api.setSpecialist(SetSpecialistRequest(topicId)) }

    /** Equipping a cosmetic echoes the equipped map; cache it. */
    suspend fun equip(slot: String, key: String?): ApiResult<EquipResponse> {
        val result = safeCall(errorAdapter) { api.equip(EquipRequest(slot, key)) }
        // A failed equip leaves the cached map untouched, and the failure still goes back to the
        // caller.
        if (result is ApiResult.Success) settingsStore.setEquipped(result.data.equipped)
        return result
    }

    suspend fun titles(): ApiResult<TitlesResponse> = safeCall(errorAdapter) { api.titles() }

    /**
     * Mirror the active theme to the server.
     * Best-effort: the result of the call is ignored.
     */
    suspend fun syncTheme(themeId: String) {
        // Nothing is returned, so callers cannot tell whether the sync reached the server.
        safeCall(errorAdapter) { api.syncTheme(ThemeSyncRequest(themeId)) }
    }
}
