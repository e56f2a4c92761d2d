package com.melritix

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class SendGiftTest : AppTest() {
    private val sender by lazy { register("Даритель") }
    private val recipient by lazy { register("Адресатка") }

    override fun beforeLaunch() {
        stub.paymentsPaid = true
        call("POST", "payments/test-credit", sender.token, mapOf("amount" to 100, "idempotency_key" to "seed"))
        // They met: her phone advertised a code, his resolved it.
        call("PATCH", "me", recipient.token, mapOf("is_visible" to true))
        val code = call("POST", "presence/rotate-code", recipient.token, emptyMap<String, Any>())["code"].asString
        call("POST", "presence/resolve-code", sender.token, mapOf("code" to code))
        signedInAs(sender)
    }

    @Test
    fun aChosenGiftIsPaidDeliveredAndCelebratedThenTheBalanceGuardsTheNextOne() {
        pastIntro()
        click("Встречи")
        click("Продолжить")
        waitForText("100 Shy")
        click("Романтика")
        click("50 Shy")
        waitForText("Отправить «Сердечко»?")
        // The celebration lasts about a second of the app's clock: step it a frame at a time to catch it.
        compose.mainClock.autoAdvance = false
        click("Отправить подарок")
        compose.waitUntil(15_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText("Подарок отправлен").fetchSemanticsNodes().isNotEmpty()
        }
        compose.mainClock.autoAdvance = true
        compose.waitUntil(10_000) { callList("gifts/history", recipient.token).any { it["gift_type"].asString == "Сердечко" } }
        assertEquals(50, call("GET", "me", sender.token)["balance"].asInt)

        // Back on the meetings after the celebration; a 60 Shy gift is now above the balance.
        click("Продолжить")
        click("Романтика")
        click("60 Shy")
        waitForText("Ваши возможности: 50 Shy")
        click("Открыть возможности")
        waitForText("Баланс Shy")
    }
}
