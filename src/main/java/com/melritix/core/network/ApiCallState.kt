/*
 * Models a network call as loading, success with data, or an error message.
 */
package com.melritix.core.network

/**
 * Универсальный результат сетевого вызова.
 */
sealed class ApiCallState<out T> {
    data object Loading : ApiCallState<Nothing>()

    data class Success<T>(val data: T) : ApiCallState<T>()

    data class Error(val message: String) : ApiCallState<Nothing>()
}
