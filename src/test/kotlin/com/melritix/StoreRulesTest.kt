/*
 * Runs LocalDataStore directly against a BackendStub, through a small loopback proxy that records
 * every idempotency key the store sends. The companion starts both servers once per class and
 * points melritix.baseUrl at the proxy. Accounts therefore persist across tests, and each test
 * signs up its own users. The tests cover key reuse for gifts and credits, the message checks made
 * before sending, and how the notification list is capped and deduplicated.
 */
package com.melritix

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melritix.data.LocalDataStore
import com.melritix.data.User
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** LocalDataStore's rules, against the stand-in: operation keys, chat message checks, notifications. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * The list is shared by the whole class, so the gift test reads only the keys added after its
     * own starting size.
     */
    private val keys = sentKeys
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance per test, so each test gets a fresh store; the user signed up
     * last, gleb, oleg or nina, is the one acting.
     */
    private val store = LocalDataStore()

    /** Signs up as the app's registration does; the last one signed up is the one signed in. */
    private suspend fun signUp(nickname: String): User = store.createUserWithEmail(
        context, "$nickname@example.test", "password-123", BackendStub.DEFAULT_INVITE_CODES.first(),
        nickname, "1995-05-05", "female", "opposite", "not_sure",
    ).getOrThrow()

    @Test
    fun giftAndCreditKeysAreKeptUntilSuccessThenDropped() = runBlocking {
        val rita = signUp("rita")
        signUp("gleb")
        val before = keys.size
        // gleb has just signed up with a balance of 0, so the 50 Shy gift is refused and the
        // server's message reaches the failed result.
        assertEquals("Недостаточно Shy на балансе", store.sendGift(rita.id, "Роза", 50).exceptionOrNull()?.message)
        assertEquals("Оплата не прошла: платёж не оплачен", store.addTestCredit(50).exceptionOrNull()?.message)
        stub.paymentsPaid = true
        assertEquals(50, store.addTestCredit(50).getOrThrow())
        assertEquals(100, store.addTestCredit(50).getOrThrow())
        store.sendGift(rita.id, "Роза", 50).getOrThrow()
        store.sendGift(rita.id, "Роза", 50).getOrThrow()
        assertEquals(0, store.balance.value)
        // Each key numbered by first use: gift 0 refused, credit 1 unpaid, 1 paid, 2 new, gift 0 sent, 3 new.
        val sent = keys.drop(before)
        // distinct() keeps keys in order of first use and indexOf turns each sent key into that
        // rank. A refused gift or an unpaid credit keeps its key for the retry, while each success
        // takes a fresh key for the next call.
        assertEquals(listOf(0, 1, 1, 2, 0, 3), sent.map(sent.distinct()::indexOf))
    }

    @Test
    fun aMessageIsSentOnlyWhenNotEmptyAtMost500CharsAndFreeOfBlockedWords() = runBlocking {
        val vera = signUp("vera")
        signUp("oleg")
        store.sendFreeGift(vera.id).getOrThrow() // a gift opens the chat
        // The gift made the server open a chat between the two users; the store lists it with vera
        // as recipient.
        val chatId = store.chatRequestsFlow.value.first { it.recipientId == vera.id }.id
        suspend fun refusal(text: String, chat: String = chatId) = store.sendChatMessage(chat, text).exceptionOrNull()?.message

        assertEquals("Чат ещё не активен", refusal("привет", chat = "no-such-chat"))
        assertEquals("Сообщение пустое", refusal(" \n "))
        assertEquals("Сообщение слишком длинное", refusal("a".repeat(501)))
        assertEquals("Сообщение содержит запрещённые слова", refusal("ну ты С.У.К.А"))
        // 500 characters pass once the surrounding spaces are trimmed, so the limit counts the
        // trimmed text; null means the send succeeded.
        assertNull(refusal("  " + "a".repeat(500) + "  "))
        store.refreshChatsFromServer().getOrThrow()
        // After a refresh only the accepted text is on the server in this chat, so none of the
        // refused texts for this chat were sent.
        assertEquals(listOf("a".repeat(500)), store.chatMessagesFlow.value.filter { it.chatId == chatId }.map { it.text })
    }

    @Test
    fun notificationsKeepTheNewest100AndStayDeduplicatedPastThem() = runBlocking {
        signUp("nina")
        // 105 people is five over the cap of 100, so the five oldest events drop out.
        val people = List(105) { User(id = "near-$it", nickname = "Сосед $it") }
        fun eventKeys() = store.notifications.value.map { it.eventKey }
        store.replaceNearbyUsers(people)
        // Newest first: near-104 down to near-5.
        val newest = people.takeLast(100).reversed().map { "meeting:live-${it.id}" }
        assertEquals(newest, eventKeys())

        // With the meetings reloaded (none on the server) the same people raise their events again.
        store.refreshMeetingsFromServer().getOrThrow()
        store.replaceNearbyUsers(listOf(people.first(), people.last(), User(id = "new", nickname = "Новый")))
        // near-104 is still in the list and near-0 does not come back even though it was evicted.
        // Only new is added at the front, and the oldest kept entry falls off, leaving 99 of the
        // earlier ones.
        assertEquals(listOf("meeting:live-new") + newest.take(99), eventKeys())
    }

    companion object {
        /**
         * Started when the class is loaded, before any test runs, and shared by all tests.
         */
        val stub = BackendStub().start()

        /** The idempotency keys the app sends, read on their way to the stand-in. */
        val sentKeys: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /**
         * Port 0 takes any free loopback port. The proxy forwards each request to the stub and
         * copies back the status, the body and the Content-Type.
         */
        private val front = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes()
                // Recorded before forwarding, so sentKeys follows request order; only the first
                // key in a body, in compact JSON form, is taken.
                Regex("\"idempotency_key\":\"([^\"]+)\"").find(body.decodeToString())?.let { sentKeys += it.groupValues[1] }
                val request = Request.Builder().url("http://127.0.0.1:${stub.port}${exchange.requestURI}").method(
                    exchange.requestMethod,
                    body.takeIf { exchange.requestMethod != "GET" }
                        ?.toRequestBody(exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()),
                )
                exchange.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
                OkHttpClient().newCall(request.build()).execute().use { response ->
                    val bytes = response.body!!.bytes()
                    exchange.responseHeaders.add("Content-Type", response.header("Content-Type") ?: "application/json")
                    // -1 tells the JDK server the response has no body; otherwise the length is
                    // sent fixed.
                    exchange.sendResponseHeaders(response.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
            }
            start()
        }

        init {
            // The proxy address carries the API prefix, so the paths the store sends arrive with
            // the prefix the stub routes on.
            System.setProperty("melritix.baseUrl", "http://127.0.0.1:${front.address.port}${BackendStub.API_PREFIX}")
        }
    }
}
