package app.baseline.data.dto

// Learner report with an optional reason.
data class ReportRequest(val reason: String?)
