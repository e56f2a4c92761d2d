/*
 * Plain JUnit tests of the Retrofit Response extension bodyOrApiError. A body comes back as it is,
 * and a refusal throws with a message taken from the error body.
 */
package com.melritix

import com.melritix.core.network.bodyOrApiError
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

/** bodyOrApiError: which text of a refused or empty answer the user gets to read. */
class NetworkRulesTest {
    /**
     * Builds an error Response with a JSON media type. Returns the thrown exception's message, or
     * null if nothing was thrown.
     */
    private fun messageOf(code: Int, body: String): String? =
        runCatching { Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())).bodyOrApiError() }
            .exceptionOrNull()?.message

    @Test
    fun aSuccessGivesItsBodyAndAnEmptyOneIsAnError() {
        assertEquals("ok", Response.success("ok").bodyOrApiError())
        // A successful answer with a null body still throws.
        assertEquals("Пустой ответ сервера", runCatching { Response.success<String>(null).bodyOrApiError() }.exceptionOrNull()?.message)
    }

    @Test
    fun theErrorMessageIsChosenFromTheBody() {
        // detail outranks message. A list of details yields the first msg, an empty list gives the
        // fixed validation text, and an object gives its own message.
        assertEquals("x", messageOf(400, """{"detail":"x","message":"y"}"""))
        assertEquals("y", messageOf(400, """{"message":"y"}"""))
        assertEquals("Field required", messageOf(422, """{"detail":[{"loc":["body"],"msg":"Field required"},{"msg":"second"}]}"""))
        assertEquals("Ошибка валидации данных", messageOf(422, """{"detail":[]}"""))
        assertEquals("inner", messageOf(409, """{"detail":{"message":"inner"}}"""))
        // JSON without detail or message, or an empty body, gives the HTTP code text. Plain text
        // and a JSON array are returned verbatim.
        assertEquals("Ошибка API: HTTP 418", messageOf(418, """{"error":"z"}"""))
        assertEquals("Ошибка API: HTTP 502", messageOf(502, ""))
        assertEquals("Bad gateway, try later", messageOf(502, "Bad gateway, try later"))
        assertEquals("[\"a\"]", messageOf(500, "[\"a\"]"))
    }
}
