package app.baseline.data

import app.baseline.data.dto.BuyRequest
import app.baseline.data.dto.BuyResponse
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.StoreResponse
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

/** The Gilded Emporium: the catalogue with the player's balance, and purchases with gilt. */
class StoreRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * The result is an ApiResult built by safeCall with the shared error adapter. A purchase names
     * its item only by its key.
     */
    suspend fun store(): ApiResult<StoreResponse> = safeCall(errorAdapter) { api.store() }

    suspend fun buy(itemKey: String): ApiResult<BuyResponse> =
        safeCall(errorAdapter) { api.buyItem(BuyRequest(itemKey)) }
}
