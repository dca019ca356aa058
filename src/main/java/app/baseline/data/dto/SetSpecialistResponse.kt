/*
 * Wraps a single SpecialistTopicDto, which is the reply's only field.
 */
package app.baseline.data.dto

data class SetSpecialistResponse(
    val specialistTopic: SpecialistTopicDto,
)
