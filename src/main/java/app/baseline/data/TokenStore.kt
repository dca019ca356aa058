package app.baseline.data

import android.content.Context

/** The signed-in account's tokens and name, kept in shared preferences across restarts. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("access_token", null)
    val refreshToken: String? get() = prefs.getString("refresh_token", null)
    /**
     * Signed-in status rests on the refresh token alone, so an expired or missing access token
     * still counts as signed in.
     */
    val isLoggedIn: Boolean get() = refreshToken != null

    var displayName: String?
        get() = prefs.getString("display_name", null)
        set(value) { prefs.edit().putString("display_name", value).apply() }

    fun save(accessToken: String, refreshToken: String) {
        // apply() writes to disk in the background, but reads through prefs see the new pair at
        // once.
        prefs.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).apply()
    }

    fun clear() {
        // This clears the display name as well as both tokens.
        prefs.edit().clear().apply()
    }
}
