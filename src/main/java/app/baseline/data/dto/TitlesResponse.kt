package app.baseline.data.dto

// Wearable titles.
data class TitlesResponse(val titles: List<WearableTitleDto>)
