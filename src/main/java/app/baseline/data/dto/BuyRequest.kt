/*
 * A request object with one field: the key of the item to buy.
 */
package app.baseline.data.dto

data class BuyRequest(val itemKey: String)
