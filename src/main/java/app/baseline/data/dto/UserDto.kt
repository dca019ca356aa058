/*
 * User record of three non-null strings: id, username and displayName.
 */
package app.baseline.data.dto

data class UserDto(
    val id: String,
    val username: String,
    val displayName: String
)
