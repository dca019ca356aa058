/*
 * Pairs an integer version code with a URL string.
 */
package app.baseline.data.dto

data class AppVersionDto(val versionCode: Int, val url: String)
