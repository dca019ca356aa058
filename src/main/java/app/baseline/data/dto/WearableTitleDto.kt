package app.baseline.data.dto

/** A title the player has earned and may wear on their card. */
data class WearableTitleDto(val key: String, val name: String)
