/*
 * Holds a close reason, which falls back to a fixed message when not given.
 */
package app.baseline.data.dto

data class PartyClosedDto(val reason: String = "The party wound down.")
