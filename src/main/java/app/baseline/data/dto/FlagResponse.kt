/*
 * Every field has a default: ok is true, the other booleans false, and streak and summary null.
 */
package app.baseline.data.dto

data class FlagResponse(
    val ok: Boolean = true,
    val skipped: Boolean = false,
    val neutralised: Boolean = false,
    val sessionComplete: Boolean = false,
    val streak: Int? = null,
    val summary: SummaryDto? = null,
)
