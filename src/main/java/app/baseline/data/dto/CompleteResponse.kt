/*
 * Wraps exactly one SummaryDto in the summary field and adds no other data.
 */
package app.baseline.data.dto

data class CompleteResponse(val summary: SummaryDto)
