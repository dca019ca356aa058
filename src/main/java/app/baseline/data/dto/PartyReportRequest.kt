package app.baseline.data.dto

/**
 * Report against one question, identified by its index; reason may stay null.
 */
data class PartyReportRequest(
    val questionIndex: Int,
    // Optional free text.
    val reason: String? = null,
)
