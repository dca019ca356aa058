/*
 * Wraps a single user object as the whole response.
 */
package app.baseline.data.dto

data class MeResponse(val user: UserDto)
