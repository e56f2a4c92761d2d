// Backend stand-in: a small in-memory replacement for the app's server, on the JDK's HTTP server and
// Gson. It serves the paths of the Retrofit interfaces in com.melritix.core.network that the app
// calls, under the same /api/v1/ prefix as ApiClient.BASE_URL, for tests and local runs (point the app at it with
// -Dmelritix.baseUrl=<baseUrl>). State lives in memory only; no mail is sent and no payment is taken.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStub(
    port: Int = 0,
    private val inviteCodes: Set<String> = DEFAULT_INVITE_CODES,
) {
    /** Billing stand-in: payments answer "unpaid" unless a test switches this on. */
    @Volatile var paymentsPaid: Boolean = false

    /** When on, register and login keep accounts with an unverified e-mail out (no tokens). */
    @Volatile var emailVerificationRequired: Boolean = false

    /** Lifetime of access tokens; refresh tokens live until used or the stub stops. */
    @Volatile var accessTokenTtlSeconds: Long = 3600

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var executor: ExecutorService? = null
    private val gson: Gson = GsonBuilder().create()
    private val random = SecureRandom()
    private val lock = Any()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port$API_PREFIX"

    // ---- state --------------------------------------------------------------------------------

    private class Account(
        val id: String,
        val email: String,
        var password: String,
        var nickname: String,
        var bio: String?,
        var gender: String,
        var searchMode: String,
        var intentMode: String,
        val birthDate: String,
        val ageConfirmed: Boolean,
        var emailVerified: Boolean,
        var balance: Int = 0,
        var visible: Boolean = false,
        var avatarUrl: String? = null,
    )

    private class AccessToken(val userId: String, val expiresAt: Instant)
    private class PresenceCode(val code: String, val userId: String, val expiresAt: Instant)
    private class Encounter(
        val id: String, val ownerId: String, val seenUserId: String, var source: String,
        val firstSeenAt: Instant, var lastSeenAt: Instant, var profileViewedAt: Instant? = null,
    )
    private class GuestVisit(val id: String, val visitorId: String, val ownerId: String, var visitedAt: Instant, var source: String?)
    private class GiftRecord(
        val id: String, val senderId: String, val recipientId: String, val giftType: String,
        val price: Int, val cashback: Int, val message: String?, val createdAt: Instant,
    )
    private class Operation(
        val id: String, val userId: String, val type: String, val title: String, val amount: Int,
        val source: String, val externalId: String?, val balanceAfter: Int, val createdAt: Instant,
    )
    private class Chat(val id: String, val userA: String, val userB: String, var updatedAt: Instant)
    private class Message(val id: String, val chatId: String, val senderId: String, val text: String, val createdAt: Instant)
    private class Block(val blockerId: String, val blockedId: String, val createdAt: Instant)
    private class Media(val bytes: ByteArray, val contentType: String)
    private class SupportMessage(val senderId: String, val text: String, val createdAt: Instant)

    private val accounts = LinkedHashMap<String, Account>()
    private val accessTokens = HashMap<String, AccessToken>()
    private val refreshTokens = HashMap<String, String>()
    private val presenceCodes = HashMap<String, PresenceCode>()
    private val encounters = ArrayList<Encounter>()
    private val guestVisits = ArrayList<GuestVisit>()
    private val gifts = ArrayList<GiftRecord>()
    private val giftsByKey = HashMap<String, JsonObject>()
    private val operations = ArrayList<Operation>()
    private val chats = ArrayList<Chat>()
    private val messages = ArrayList<Message>()
    private val blocks = ArrayList<Block>()
    private val creditsByKey = HashMap<String, JsonObject>()
    private val media = HashMap<String, Media>()
    private val supportMessages = ArrayList<SupportMessage>()

    /** The support messages that [userId] has sent, oldest first. */
    fun supportTextsOf(userId: String): List<String> =
        synchronized(lock) { supportMessages.filter { it.senderId == userId }.map { it.text } }

    private class ApiError(val status: Int, val detail: Any) : RuntimeException(detail.toString())

    // ---- lifecycle ----------------------------------------------------------------------------

    fun start(): BackendStub {
        executor = Executors.newCachedThreadPool().also { server.executor = it }
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    // ---- dispatch -----------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.use { it.readBytes() }
            val path = exchange.requestURI.path
            if (!path.startsWith(API_PREFIX)) throw ApiError(404, "Not Found")
            val segments = path.removePrefix(API_PREFIX).trim('/').split('/').filter { it.isNotEmpty() }
            if (exchange.requestMethod == "GET" && segments.size == 2 && segments[0] == "media") {
                val file = synchronized(lock) { media[segments[1]] } ?: throw ApiError(404, "Not Found")
                send(exchange, 200, file.bytes, file.contentType)
                return
            }
            val result = synchronized(lock) { route(exchange, segments, body) }
            sendJson(exchange, 200, result)
        } catch (e: ApiError) {
            sendJson(exchange, e.status, mapOf("detail" to e.detail))
        } catch (e: Exception) {
            sendJson(exchange, 500, mapOf("detail" to "Internal error: ${e.message}"))
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, s: List<String>, body: ByteArray): Any {
        val method = exchange.requestMethod
        fun json(): JsonObject = parseObject(body)
        fun me(): Account = authenticate(exchange)

        return when {
            method == "POST" && s == listOf("auth", "register") -> register(json())
            method == "POST" && s == listOf("auth", "login") -> login(json())
            method == "POST" && s == listOf("auth", "refresh") -> refresh(json())
            method == "POST" && s == listOf("auth", "forgot-password") ->
                mapOf("message" to "Запрос на сброс пароля для ${json().str("email").orEmpty()} принят. Тестовый сервер писем не отправляет")
            method == "POST" && s == listOf("auth", "request-email-verification") ->
                mapOf("message" to "Запрос на подтверждение ${json().str("email").orEmpty()} принят. Тестовый сервер писем не отправляет")

            method == "GET" && s == listOf("me") -> userJson(me(), withPrivate = true)
            method == "PATCH" && s == listOf("me") -> updateMe(me(), json())
            method == "GET" && s == listOf("me", "guests") -> guests(me())
            method == "GET" && s == listOf("me", "economy") -> economy(me())
            method == "POST" && s == listOf("me", "avatar") -> uploadAvatar(me(), exchange, body)
            method == "GET" && s.size == 2 && s[0] == "users" -> {
                me()
                userJson(accounts[s[1]] ?: throw ApiError(404, "User not found"), withPrivate = false)
            }

            method == "POST" && s == listOf("presence", "rotate-code") -> rotateCode(me())
            method == "POST" && s == listOf("presence", "resolve-code") -> resolveCode(me(), json())
            method == "GET" && s == listOf("presence", "encounters") -> encountersOf(me())
            method == "POST" && s.size == 4 && s[0] == "presence" && s[1] == "encounters" && s[3] == "profile-view" ->
                profileView(me(), s[2])

            method == "POST" && s == listOf("gifts", "send") -> sendGift(me(), json())
            method == "GET" && s == listOf("gifts", "history") -> giftHistory(me())

            method == "GET" && s == listOf("chats") -> chatsOf(me())
            method == "GET" && s.size == 3 && s[0] == "chats" && s[2] == "messages" -> messagesOf(me(), s[1])
            method == "POST" && s.size == 3 && s[0] == "chats" && s[2] == "messages" -> sendMessage(me(), s[1], json())

            method == "GET" && s == listOf("blocks") -> blocksOf(me())
            method == "POST" && s == listOf("blocks") -> block(me(), json())
            method == "DELETE" && s.size == 2 && s[0] == "blocks" -> unblock(me(), s[1])

            method == "POST" && s == listOf("payments", "test-credit") -> testCredit(me(), json())

            method == "POST" && s == listOf("support") -> support(me(), json())

            else -> throw ApiError(404, "Not Found")
        }
    }

    // ---- accounts -----------------------------------------------------------------------------

    private fun register(r: JsonObject): Any {
        val email = r.str("email")?.trim()?.lowercase()
        val password = r.str("password")
        val nickname = r.str("nickname")?.trim()
        val birthDate = r.str("birth_date")
        val missing = listOfNotNull(
            "email".takeIf { email.isNullOrBlank() },
            "password".takeIf { password.isNullOrEmpty() },
            "nickname".takeIf { nickname.isNullOrBlank() },
            "birth_date".takeIf { birthDate.isNullOrBlank() },
            "gender".takeIf { r.str("gender").isNullOrBlank() },
        )
        if (missing.isNotEmpty()) throw validationError("Field required: ${missing.joinToString()}")
        if (r.str("invite_code")?.trim() !in inviteCodes) {
            throw ApiError(403, "Неверный код закрытого тестирования")
        }
        if (accounts.values.any { it.email == email }) throw ApiError(409, "Email already registered")
        val birth = runCatching { LocalDate.parse(birthDate) }.getOrNull()
            ?: throw validationError("Invalid birth_date, expected YYYY-MM-DD")
        if (Period.between(birth, LocalDate.now(ZoneOffset.UTC)).years < 18) {
            throw ApiError(403, "Registration is available only for users 18+")
        }
        val agreements = listOf("accept_terms", "accept_privacy", "accept_rules", "confirm_age_18")
        if (agreements.any { r.bool(it) != true }) throw ApiError(422, "Required agreements must be accepted")

        val account = Account(
            id = newId(),
            email = email!!,
            password = password!!,
            nickname = nickname!!,
            bio = null,
            gender = r.str("gender")!!,
            searchMode = r.str("search_mode") ?: "opposite",
            intentMode = r.str("intent_mode") ?: "not_sure",
            birthDate = birth.toString(),
            ageConfirmed = r.bool("confirm_age_18") == true,
            emailVerified = !emailVerificationRequired,
        )
        accounts[account.id] = account
        return authResponse(account)
    }

    private fun login(r: JsonObject): Any {
        val email = r.str("email")?.trim()?.lowercase()
        val account = accounts.values.firstOrNull { it.email == email && it.password == r.str("password") }
            ?: throw ApiError(401, "Invalid email or password")
        return authResponse(account)
    }

    private fun refresh(r: JsonObject): Any {
        val userId = r.str("refresh_token")?.let { refreshTokens.remove(it) }
            ?: throw ApiError(401, "Invalid refresh token")
        return authResponse(accounts.getValue(userId))
    }

    private fun authResponse(account: Account): Any {
        if (emailVerificationRequired && !account.emailVerified) {
            return mapOf("email_verification_required" to true, "user" to userJson(account, withPrivate = true))
        }
        val access = token()
        val refresh = token()
        accessTokens[access] = AccessToken(account.id, Instant.now().plusSeconds(accessTokenTtlSeconds))
        refreshTokens[refresh] = account.id
        return mapOf(
            "access_token" to access,
            "refresh_token" to refresh,
            "user" to userJson(account, withPrivate = true),
            "email_verification_required" to false,
        )
    }

    private fun authenticate(exchange: HttpExchange): Account {
        val header = exchange.requestHeaders.getFirst("Authorization")
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: throw ApiError(401, "Not authenticated")
        val access = accessTokens[token] ?: throw ApiError(401, "Invalid token")
        if (access.expiresAt.isBefore(Instant.now())) {
            accessTokens.remove(token)
            throw ApiError(401, "Token expired")
        }
        return accounts[access.userId] ?: throw ApiError(401, "Invalid token")
    }

    private fun userJson(a: Account, withPrivate: Boolean): Map<String, Any?> = linkedMapOf(
        "id" to a.id,
        "email" to a.email.takeIf { withPrivate },
        "nickname" to a.nickname,
        "bio" to a.bio,
        "avatar_url" to a.avatarUrl,
        "gender" to a.gender,
        "search_mode" to a.searchMode,
        "intent_mode" to a.intentMode,
        "birth_date" to a.birthDate.takeIf { withPrivate },
        "balance" to if (withPrivate) a.balance else null,
        "is_visible" to a.visible,
        "is_age_confirmed" to a.ageConfirmed,
        "is_email_verified" to a.emailVerified,
    )

    private fun updateMe(me: Account, r: JsonObject): Any {
        r.str("nickname")?.let { if (it.isBlank()) throw validationError("nickname must not be blank"); me.nickname = it.trim() }
        if (r.has("bio")) me.bio = r.str("bio")
        if (r.has("avatar_url")) me.avatarUrl = r.str("avatar_url")
        r.str("search_mode")?.let { me.searchMode = it }
        r.str("intent_mode")?.let { me.intentMode = it }
        r.bool("is_visible")?.let { me.visible = it }
        return userJson(me, withPrivate = true)
    }

    private fun uploadAvatar(me: Account, exchange: HttpExchange, body: ByteArray): Any {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (!contentType.startsWith("multipart/form-data") || boundary.isEmpty()) {
            throw validationError("Expected multipart/form-data")
        }
        val part = multipartParts(body, boundary).firstOrNull { it.name == "file" && it.bytes.isNotEmpty() }
            ?: throw validationError("Field required: file")
        val fileName = "avatar-${me.id}-${newId().take(8)}.${if (part.contentType.contains("png")) "png" else "jpg"}"
        media[fileName] = Media(part.bytes, part.contentType)
        me.avatarUrl = "${baseUrl}media/$fileName"
        return userJson(me, withPrivate = true)
    }

    private class Part(val name: String?, val contentType: String, val bytes: ByteArray)

    /** Splits a multipart body; ISO-8859-1 maps bytes to chars one to one, so the data survives. */
    private fun multipartParts(body: ByteArray, boundary: String): List<Part> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = chunk.substring(0, headerEnd).lines()
            val name = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }
                ?.let { Regex("name=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                ?.substringAfter(':')?.trim() ?: "application/octet-stream"
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            Part(name, type, content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    // ---- presence -----------------------------------------------------------------------------

    /** Codes follow the app's BLE format: "SG" and 4 to 22 of A-Z, 0-9, '_' or '-'. */
    private fun rotateCode(me: Account): Any {
        presenceCodes.values.removeIf { it.userId == me.id || it.expiresAt.isBefore(Instant.now()) }
        val code = "SG" + (1..10).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        val expiresAt = Instant.now().plusSeconds(CODE_TTL_SECONDS)
        presenceCodes[code] = PresenceCode(code, me.id, expiresAt)
        return mapOf(
            "code" to code,
            "expires_at" to time(expiresAt),
            "advertise_seconds" to 20,
            "scan_seconds" to 10,
            "pause_seconds" to 5,
        )
    }

    private fun resolveCode(me: Account, r: JsonObject): Any {
        val code = r.str("code") ?: throw validationError("Field required: code")
        val presence = presenceCodes[code]?.takeIf { it.expiresAt.isAfter(Instant.now()) }
        val owner = presence?.let { accounts[it.userId] }
        if (owner == null || owner.id == me.id || !owner.visible || isBlockedBetween(me.id, owner.id)) {
            return mapOf("visible" to false)
        }
        val now = Instant.now()
        val source = r.str("source") ?: "ble"
        val encounter = encounters.firstOrNull { it.ownerId == me.id && it.seenUserId == owner.id }
            ?.also { it.lastSeenAt = now; it.source = source }
            ?: Encounter(newId(), me.id, owner.id, source, now, now).also { encounters += it }
        return mapOf(
            "visible" to true,
            "user" to linkedMapOf(
                "id" to owner.id,
                "nickname" to owner.nickname,
                "bio" to owner.bio,
                "avatar_url" to owner.avatarUrl,
                "gender" to owner.gender,
                "search_mode" to owner.searchMode,
                "intent_mode" to owner.intentMode,
                "last_seen_at" to time(now),
            ),
            "encounter_id" to encounter.id,
        )
    }

    private fun encountersOf(me: Account): Any =
        encounters.filter { it.ownerId == me.id }
            .sortedByDescending { it.lastSeenAt }
            .map { e ->
                val seen = accounts.getValue(e.seenUserId)
                linkedMapOf(
                    "id" to e.id,
                    "seen_user_id" to seen.id,
                    "nickname" to seen.nickname,
                    "avatar_url" to seen.avatarUrl,
                    "source" to e.source,
                    "first_seen_at" to time(e.firstSeenAt),
                    "last_seen_at" to time(e.lastSeenAt),
                    "profile_viewed_at" to e.profileViewedAt?.let(::time),
                )
            }

    private fun profileView(me: Account, userId: String): Any {
        val owner = accounts[userId] ?: throw ApiError(404, "User not found")
        if (owner.id == me.id) return mapOf("status" to "ignored", "user_id" to owner.id)
        val now = Instant.now()
        val encounter = encounters.firstOrNull { it.ownerId == me.id && it.seenUserId == owner.id }
        encounter?.profileViewedAt = now
        val source = encounter?.source ?: "profile"
        guestVisits.firstOrNull { it.visitorId == me.id && it.ownerId == owner.id }
            ?.also { it.visitedAt = now; it.source = source }
            ?: guestVisits.add(GuestVisit(newId(), me.id, owner.id, now, source))
        return linkedMapOf("status" to "recorded", "user_id" to owner.id, "encounter_id" to encounter?.id)
    }

    private fun guests(me: Account): Any =
        guestVisits.filter { it.ownerId == me.id }
            .sortedByDescending { it.visitedAt }
            .map { v ->
                val visitor = accounts.getValue(v.visitorId)
                linkedMapOf(
                    "id" to v.id,
                    "visitor_id" to visitor.id,
                    "profile_owner_id" to me.id,
                    "nickname" to visitor.nickname,
                    "avatar_url" to visitor.avatarUrl,
                    "visited_at" to time(v.visitedAt),
                    "source" to v.source,
                )
            }

    // ---- gifts and economy --------------------------------------------------------------------

    private fun sendGift(me: Account, r: JsonObject): Any {
        val key = r.str("idempotency_key") ?: throw validationError("Field required: idempotency_key")
        giftsByKey["${me.id}:$key"]?.let { return it }
        val recipient = r.str("recipient_id")?.let { accounts[it] } ?: throw ApiError(404, "User not found")
        val giftType = r.str("gift_type") ?: throw validationError("Field required: gift_type")
        val price = r.int("price") ?: throw validationError("Field required: price")
        if (price < 0) throw validationError("price must not be negative")
        if (recipient.id == me.id) throw ApiError(400, "Нельзя отправить подарок себе")
        if (isBlockedBetween(me.id, recipient.id)) throw ApiError(403, "Общение с этим пользователем ограничено")
        if (me.balance < price) throw ApiError(402, "Недостаточно Shy на балансе")

        val now = Instant.now()
        val cashback = price / 10
        val gift = GiftRecord(newId(), me.id, recipient.id, giftType, price, cashback, r.str("message"), now)
        gifts += gift
        if (price > 0) {
            me.balance -= price
            operation(me, "gift_sent", "Подарок «$giftType» для ${recipient.nickname}", -price, "gift", gift.id)
            recipient.balance += cashback
            if (cashback > 0) {
                operation(recipient, "gift_cashback", "Кешбэк за подарок от ${me.nickname}", cashback, "gift", gift.id)
            }
        }
        val chat = chatBetween(me.id, recipient.id) ?: Chat(newId(), me.id, recipient.id, now).also { chats += it }
        chat.updatedAt = now

        val response = JsonObject().apply {
            addProperty("id", gift.id)
            addProperty("sender_balance", me.balance)
            addProperty("recipient_balance", recipient.balance)
            addProperty("recipient_cashback", cashback)
            addProperty("chat_id", chat.id)
        }
        giftsByKey["${me.id}:$key"] = response
        return response
    }

    private fun giftHistory(me: Account): Any =
        gifts.filter { it.senderId == me.id || it.recipientId == me.id }
            .sortedByDescending { it.createdAt }
            .map { g ->
                val sender = accounts.getValue(g.senderId)
                val recipient = accounts.getValue(g.recipientId)
                linkedMapOf(
                    "id" to g.id,
                    "sender_id" to sender.id,
                    "recipient_id" to recipient.id,
                    "sender_nickname" to sender.nickname,
                    "sender_avatar_url" to sender.avatarUrl,
                    "recipient_nickname" to recipient.nickname,
                    "recipient_avatar_url" to recipient.avatarUrl,
                    "gift_type" to g.giftType,
                    "price" to g.price,
                    "cashback" to g.cashback,
                    "message" to g.message,
                    "created_at" to time(g.createdAt),
                )
            }

    private fun operation(a: Account, type: String, title: String, amount: Int, source: String, externalId: String?) {
        operations += Operation(newId(), a.id, type, title, amount, source, externalId, a.balance, Instant.now())
    }

    private fun economy(me: Account): Any = linkedMapOf(
        "currency" to "SHY",
        "balance" to me.balance,
        "as_of" to time(Instant.now()),
        "operations" to operations.filter { it.userId == me.id }.sortedByDescending { it.createdAt }.map { o ->
            linkedMapOf(
                "id" to o.id,
                "type" to o.type,
                "title" to o.title,
                "amount" to o.amount,
                "status" to "completed",
                "source" to o.source,
                "external_id" to o.externalId,
                "balance_after" to o.balanceAfter,
                "created_at" to time(o.createdAt),
            )
        },
    )

    // ---- payments (billing stand-in) -----------------------------------------------------------

    private fun testCredit(me: Account, r: JsonObject): Any {
        val amount = r.int("amount") ?: throw validationError("Field required: amount")
        val key = r.str("idempotency_key") ?: throw validationError("Field required: idempotency_key")
        creditsByKey["${me.id}:$key"]?.let { return it }
        if (amount <= 0) throw validationError("amount must be positive")
        if (!paymentsPaid) throw ApiError(402, "Оплата не прошла: платёж не оплачен")
        val transactionId = newId()
        me.balance += amount
        operation(me, "top_up", "Пополнение баланса", amount, "payment", transactionId)
        val response = JsonObject().apply {
            addProperty("transaction_id", transactionId)
            addProperty("balance", me.balance)
            addProperty("amount", amount)
            addProperty("mode", "test")
        }
        creditsByKey["${me.id}:$key"] = response
        return response
    }

    // ---- chats --------------------------------------------------------------------------------

    private fun chatBetween(a: String, b: String): Chat? =
        chats.firstOrNull { (it.userA == a && it.userB == b) || (it.userA == b && it.userB == a) }

    private fun chatFor(me: Account, chatId: String): Chat =
        chats.firstOrNull { it.id == chatId && (it.userA == me.id || it.userB == me.id) }
            ?: throw ApiError(404, "Chat not found")

    private fun chatsOf(me: Account): Any =
        chats.filter { it.userA == me.id || it.userB == me.id }
            .sortedByDescending { it.updatedAt }
            .map { c ->
                val other = accounts.getValue(if (c.userA == me.id) c.userB else c.userA)
                linkedMapOf(
                    "id" to c.id,
                    "other_user_id" to other.id,
                    "other_nickname" to other.nickname,
                    "other_avatar_url" to other.avatarUrl,
                    "status" to if (isBlockedBetween(me.id, other.id)) "blocked" else "active",
                    "updated_at" to time(c.updatedAt),
                )
            }

    private fun messagesOf(me: Account, chatId: String): Any {
        val chat = chatFor(me, chatId)
        return messages.filter { it.chatId == chat.id }.sortedBy { it.createdAt }.map(::messageJson)
    }

    private fun sendMessage(me: Account, chatId: String, r: JsonObject): Any {
        val chat = chatFor(me, chatId)
        val text = r.str("text")?.trim()
        if (text.isNullOrEmpty()) throw validationError("text must not be empty")
        if (isBlockedBetween(chat.userA, chat.userB)) throw ApiError(403, "Общение с этим пользователем ограничено")
        val message = Message(newId(), chat.id, me.id, text, Instant.now())
        messages += message
        chat.updatedAt = message.createdAt
        return messageJson(message)
    }

    private fun messageJson(m: Message) = linkedMapOf(
        "id" to m.id,
        "chat_id" to m.chatId,
        "sender_id" to m.senderId,
        "text" to m.text,
        "created_at" to time(m.createdAt),
    )

    // ---- support ------------------------------------------------------------------------------

    private fun support(me: Account, r: JsonObject): Any {
        val text = r.str("text")?.trim()
        if (text.isNullOrEmpty()) throw validationError("text must not be empty")
        supportMessages += SupportMessage(me.id, text, Instant.now())
        return mapOf("message" to "Сообщение получено. Ответим на ${me.email}")
    }

    // ---- blocks -------------------------------------------------------------------------------

    private fun isBlockedBetween(a: String, b: String): Boolean =
        blocks.any { (it.blockerId == a && it.blockedId == b) || (it.blockerId == b && it.blockedId == a) }

    private fun blocksOf(me: Account): Any {
        fun profile(userId: String, createdAt: Instant): Map<String, Any?> {
            val user = accounts.getValue(userId)
            return linkedMapOf(
                "user_id" to user.id,
                "nickname" to user.nickname,
                "status" to user.bio,
                "avatar_url" to user.avatarUrl,
                "created_at" to time(createdAt),
            )
        }
        return linkedMapOf(
            "blocked" to blocks.filter { it.blockerId == me.id }.map { profile(it.blockedId, it.createdAt) },
            "blocked_by" to blocks.filter { it.blockedId == me.id }.map { profile(it.blockerId, it.createdAt) },
        )
    }

    private fun block(me: Account, r: JsonObject): Any {
        val target = r.str("user_id")?.let { accounts[it] } ?: throw ApiError(404, "User not found")
        if (target.id == me.id) throw ApiError(400, "Нельзя заблокировать себя")
        if (blocks.none { it.blockerId == me.id && it.blockedId == target.id }) {
            blocks += Block(me.id, target.id, Instant.now())
        }
        return mapOf("status" to "blocked", "user_id" to target.id)
    }

    private fun unblock(me: Account, userId: String): Any {
        blocks.removeIf { it.blockerId == me.id && it.blockedId == userId }
        return mapOf("status" to "unblocked", "user_id" to userId)
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** FastAPI-style validation error: detail is a list whose items carry msg. */
    private fun validationError(msg: String) = ApiError(422, listOf(mapOf("msg" to msg)))

    private fun parseObject(body: ByteArray): JsonObject {
        if (body.isEmpty()) return JsonObject()
        val element = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)) }.getOrNull()
        return element?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(400, "Invalid JSON body")
    }

    private fun JsonObject.field(name: String): JsonElement? = get(name)?.takeIf { !it.isJsonNull }
    private fun JsonObject.str(name: String): String? = field(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.bool(name: String): Boolean? =
        field(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
    private fun JsonObject.int(name: String): Int? =
        field(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    private fun newId(): String = UUID.randomUUID().toString()
    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun time(instant: Instant): String = TIME_FORMAT.format(instant.atOffset(ZoneOffset.UTC))

    private fun sendJson(exchange: HttpExchange, status: Int, value: Any) {
        send(exchange, status, gson.toJson(value).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val API_PREFIX = "/api/v1/"
        val DEFAULT_INVITE_CODES = setOf("TEST-INVITE-2024")
        private const val CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private const val CODE_TTL_SECONDS = 15 * 60L
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    }
}

/**
 * Starts the stand-in on 127.0.0.1: args[0] is the port (0 or absent: any free one), further args
 * replace the default invite codes. Prints the base URL and runs until the process ends.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 0
    val codes = args.drop(1).toSet().ifEmpty { BackendStub.DEFAULT_INVITE_CODES }
    val stub = BackendStub(port, codes).start()
    println(stub.baseUrl)
}
