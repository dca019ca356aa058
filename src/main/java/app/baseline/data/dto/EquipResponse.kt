package app.baseline.data.dto

/**
 * Each slot maps to a single equipped key string.
 */
data class EquipResponse(
    val equipped: Map<String, String>, // keyed by slot
)
