package app.baseline.update

/** A newer build the server offers: its version code and where to fetch it. */
data class UpdateInfo(val versionCode: Int, val url: String)
