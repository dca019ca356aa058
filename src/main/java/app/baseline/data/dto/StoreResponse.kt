package app.baseline.data.dto

/**
 * Store payload with gilt balance; vault defaults to null when missing.
 */
data class StoreResponse(val gilt: Int, val items: List<StoreItemDto>,
    /** Event vault snapshot; null when absent. */
    val vault: VaultDto? = null
)
