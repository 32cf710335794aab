/*
 * Outcome of a call made through safeApiCall: Success holds the decoded value, while both error
 * cases carry an optional code and an optional parsed error response.
 */
package com.obvavio.trucktracking.api.repository

import com.obvavio.trucktracking.model.ResultsResponse

sealed class ResultWrapper<out T> {
    data class Success<out T>(val value: T): ResultWrapper<T>()

    data class GenericError(val code: Int? = null, val error: ResultsResponse<String>? = null): ResultWrapper<Nothing>()

    data class NetworkError(val code: Int? = null, val error: ResultsResponse<String>? = null): ResultWrapper<Nothing>()

}
