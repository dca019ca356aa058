/*
 * Join result whose code is required, while ok defaults to true when omitted.
 */
package app.baseline.data.dto

data class PartyJoinResponse(
    val ok: Boolean = true,
    val code: String,
)
