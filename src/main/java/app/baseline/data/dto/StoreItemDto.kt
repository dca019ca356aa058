/*
 * Describes one store entry, with its kind, display text, price and optional full price, icon,
 * optional theme link, quantity and whether it is owned.
 */
package app.baseline.data.dto

data class StoreItemDto(
    val key: String,
    val kind: String,
    val name: String,
    val description: String,
    val price: Int,
    /** Undiscounted price; -1 when not provided. */
    val fullPrice: Int = -1,
    val icon: String,
    val themeId: String?,
    val quantity: Int,
    val owned: Boolean,
)
