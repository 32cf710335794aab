/*
 * Runs a network call on a chosen dispatcher and turns its outcome into a ResultWrapper, so
 * callers receive failures as values rather than exceptions. For HTTP errors, convertErrorBody
 * tries to recover the server's JSON error body.
 */
package com.obvavio.trucktracking.api.repository

import com.google.gson.Gson
import com.obvavio.trucktracking.api.repository.ResultWrapper.GenericError
import com.obvavio.trucktracking.api.repository.ResultWrapper.NetworkError
import com.obvavio.trucktracking.api.repository.ResultWrapper.Success
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.tools.Constants
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import retrofit2.HttpException

open class BaseRepository {
    suspend fun <T> safeApiCall(
        dispatcher: CoroutineDispatcher,
        apiCall: suspend () -> T
    ): ResultWrapper<T> {
        return withContext(dispatcher) {
            try {
                Success(apiCall.invoke())
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                // IOException covers connection failures and timeouts. These are marked NETWORKISSUE
                // in both the wrapper and the response.
                when (throwable) {
                    is IOException -> NetworkError(Constants.NETWORKISSUE, ResultsResponse("", throwable.message.orEmpty(), false, Constants.NETWORKISSUE))
                    is HttpException -> {
                        // A non-2xx reply to a method that returns a decoded body lands here. The
                        // HTTP status becomes the code, and the error payload is whatever
                        // convertErrorBody could parse, possibly null.
                        GenericError(
                            throwable.code(),
                            convertErrorBody(throwable)
                        )
                    }
                    else -> {
                        // Any other throwable gives a null code and a response that carries the
                        // exception message, with -100 as both its string and numeric code.
                        GenericError(
                            null,
                            ResultsResponse(
                                (-100).toString(),
                                throwable.message.toString(),
                                false,
                                -100
                            )
                        )
                    }
                }
            }
        }
    }

    private fun convertErrorBody(throwable: HttpException): ResultsResponse<String>? {
        return try {
            // Yields null when there is no response or no error body. Otherwise the body is read
            // as UTF-8 and parsed by Gson into a raw ResultsResponse.
            throwable.response()?.errorBody()?.source()?.let {
                val gson = Gson()
                return@let gson.fromJson(it.readUtf8(), ResultsResponse::class.java) as ResultsResponse<String>
            }
        } catch (exception: Exception) {
            // Malformed or non-JSON error bodies are swallowed here, which leaves the GenericError
            // without a parsed payload.
            null
        }
    }
}
