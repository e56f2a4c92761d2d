package com.melritix

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melritix.core.token.TokenManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub

/**
 * Base of the tests that run the app as its users do: MainActivity under Robolectric against the
 * backend stand-in, one stand-in per test JVM (surefire forks a JVM per test class, so the app's
 * process-wide state starts fresh in each class).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val stub: BackendStub = backend

    /** Runs before MainActivity starts: a test stores a session here to be restored. */
    open fun beforeLaunch() {}

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = beforeLaunch()
    }).around(compose)

    class Account(val id: String, val email: String, val password: String, val nickname: String, val token: String, val refresh: String)

    /** An account made through the stand-in's own auth/register, as another phone would. */
    fun register(nickname: String = "user" + UUID.randomUUID().toString().take(6)): Account {
        val email = "$nickname@example.test"
        val body = call("POST", "auth/register", null, mapOf(
            "email" to email, "password" to "password-123", "invite_code" to BackendStub.DEFAULT_INVITE_CODES.first(),
            "nickname" to nickname, "birth_date" to "1995-05-05", "gender" to "female",
            "accept_terms" to true, "accept_privacy" to true, "accept_rules" to true, "confirm_age_18" to true,
        ))
        return Account(body["user"]?.asJsonObject?.get("id")?.asString.orEmpty(), email, "password-123", nickname,
            body["access_token"]?.asString.orEmpty(), body["refresh_token"]?.asString.orEmpty())
    }

    /** Stores the account's tokens as a previous sign-in on this phone left them. */
    fun signedInAs(account: Account) =
        TokenManager(ApplicationProvider.getApplicationContext()).saveTokens(account.token, account.refresh)

    /** A request to the stand-in as another phone of [token]'s user would send it. */
    fun call(method: String, path: String, token: String?, body: Any? = null): JsonObject {
        val request = Request.Builder().url(stub.baseUrl + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { request.header("Authorization", "Bearer $it") }
        OkHttpClient().newCall(request.build()).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return Gson().fromJson(text.ifBlank { "{}" }, JsonObject::class.java)
        }
    }

    /** [from]'s free "Привет" gift to [to], which opens a chat between them on the server: its id. */
    fun greet(from: Account, to: Account): String = call("POST", "gifts/send", from.token, mapOf("recipient_id" to to.id,
        "gift_type" to "Привет", "price" to 0, "idempotency_key" to "hi-${from.id}-${to.id}"))["chat_id"].asString

    /** A GET of a list from the stand-in, as another phone of [token]'s user would send it. */
    fun callList(path: String, token: String): List<JsonObject> =
        OkHttpClient().newCall(Request.Builder().url(stub.baseUrl + path).header("Authorization", "Bearer $token").build())
            .execute().use { r -> JsonParser.parseString(r.body!!.string()).asJsonArray.map { it.asJsonObject } }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = try {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw AssertionError("\"$text\" not shown", e)
    }

    fun text(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text, substring = true)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    fun type(label: String, value: String) {
        waitForText(label)
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
    }

    /** Opens the drawer from Home and clicks its row: the sheet follows the screen, so the row is the last such text. */
    fun openFromDrawer(label: String) {
        compose.onNodeWithContentDescription("Меню").performClick()
        val rows = compose.onAllNodesWithText(label)
        rows[rows.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
    }

    /** The phone's back gesture. */
    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** The intro logo stays for 3 s. */
    fun pastIntro() = compose.mainClock.advanceTimeBy(3_100)

    companion object {
        val backend: BackendStub by lazy {
            BackendStub().start().also { System.setProperty("melritix.baseUrl", it.baseUrl) }
        }
    }
}
