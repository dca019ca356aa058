package app.baseline.data.dto

// ─── Auth ──────────────────────────────────────────────────────────────────────

data class RefreshRequest(val refreshToken: String)
