/*
 * Immutable purchase result holding a gilt count, an item key and a quantity.
 */
package app.baseline.data.dto

data class BuyResponse(val gilt: Int, val itemKey: String, val quantity: Int)
