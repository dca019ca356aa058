/*
 * Lists achievements as ShelfAchievementDto entries, each carrying its own unlocked flag.
 */
package app.baseline.data.dto

data class ShelfResponse(
    val achievements: List<ShelfAchievementDto>,
)
