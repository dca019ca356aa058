/*
 * Request naming a slot and a key; the key is nullable.
 */
package app.baseline.data.dto

data class EquipRequest(val slot: String, val key: String?)
