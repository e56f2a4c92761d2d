/*
 * Unwraps a Retrofit response body, or throws IllegalStateException with a readable message taken
 * from the error body. The detail field wins over message, and a blank body or a JSON object with
 * neither field falls back to the HTTP code.
 */
package com.melritix.core.network

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import retrofit2.Response
import java.io.IOException

@Throws(IOException::class)
fun <T> Response<T>.bodyOrApiError(): T {
    if (isSuccessful) {
        // A successful response whose body is null, such as a 204, is still raised as an error.
        return body() ?: throw IllegalStateException("Пустой ответ сервера")
    }

    val errorText = errorBody()?.string()
    throw IllegalStateException(parseApiError(errorText, code()))
}

/**
 * Lets callers use a plain function instead of the extension, and JvmName gives it its own JVM
 * method name.
 */
@JvmName("bodyOrApiErrorOf") fun <T> bodyOrApiError(response: Response<T>): T = response.bodyOrApiError()

private fun parseApiError(errorText: String?, code: Int): String {
    if (errorText.isNullOrBlank()) {
        return "Ошибка API: HTTP $code"
    }

    // Text that is not valid JSON, or JSON that is not an object, is returned unchanged as the
    // message.
    val root = runCatching { JsonParser().parse(errorText) }.getOrNull()
        ?: return errorText

    if (!root.isJsonObject) {
        return errorText
    }

    val body = root.asJsonObject
    val detail = body.get("detail")
    val message = body.get("message")

    return when {
        detail != null -> readableJsonMessage(detail)
        message != null -> readableJsonMessage(message)
        else -> "Ошибка API: HTTP $code"
    }
}

private fun readableJsonMessage(element: JsonElement): String = when {
    element.isJsonPrimitive -> element.asString
    // Only the first array item is read, so [{"msg":"field required"}] yields "field required".
    element.isJsonArray -> {
        val items = element.asJsonArray
        val first = items.firstOrNull()
        when {
            first == null -> "Ошибка валидации данных"
            first.isJsonObject -> first.asJsonObject.get("msg")?.asString
                ?: first.asJsonObject.get("message")?.asString
                ?: first.toString()
            else -> first.toString()
        }
    }
    element.isJsonObject -> {
        val body = element.asJsonObject
        body.get("msg")?.asString
            ?: body.get("message")?.asString
            ?: element.toString()
    }
    else -> element.toString()
}
