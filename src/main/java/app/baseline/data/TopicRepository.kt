/*
 * Fetches the topic list and creates topics through ApiService, wrapping each call in safeCall
 * with the error adapter so that failures return as ApiResult.Error rather than being thrown.
 */
package app.baseline.data

import app.baseline.data.dto.CreateTopicRequest
import app.baseline.data.dto.CreateTopicResponse
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.TopicDto
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

class TopicRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    suspend fun topics(): ApiResult<List<TopicDto>> = safeCall(errorAdapter) { api.topics() }
        .let {
            when (it) {
                is ApiResult.Success -> ApiResult.Success(it.data.topics)
                is ApiResult.Error -> it
            }
        }

    suspend fun createTopic(name: String, forceNew: Boolean = false): ApiResult<CreateTopicResponse> =
        safeCall(errorAdapter) { api.createTopic(CreateTopicRequest(name, forceNew)) }
}
