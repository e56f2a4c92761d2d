package com.melritix

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

class MeetingsTest : AppTest() {
    private val me by lazy { register("Наблюдатель") }
    private val passerby by lazy { register("Прохожая") }

    /** The passer-by is visible and advertises a code that this user's phone resolves: an encounter. */
    override fun beforeLaunch() {
        call("PATCH", "me", passerby.token, mapOf("is_visible" to true))
        val code = call("POST", "presence/rotate-code", passerby.token, emptyMap<String, Any>())["code"].asString
        call("POST", "presence/resolve-code", me.token, mapOf("code" to code, "source" to "ble"))
        stub.paymentsPaid = true
        call("POST", "payments/test-credit", me.token, mapOf("amount" to 50, "idempotency_key" to "credit-1"))
        signedInAs(me)
    }

    @Test
    fun anEncounterIsListedOpensItsProfileAndLeadsToAPaidGift() {
        pastIntro()
        compose.onNodeWithContentDescription("Встречи").performClick()
        click("Прохожая")
        // The free gift text confirms her profile opened before the test goes back.
        waitForText("Бесплатный подарок")
        click("Назад")

        click("Продолжить")
        click("Внимание")
        click("10 Shy")
        click("Отправить подарок")
        // Passes once the passer-by's gift history holds a gift of type Улыбка from this user.
        // Otherwise waitUntil fails after 15 s.
        compose.waitUntil(15_000) {
            callList("gifts/history", passerby.token).any { it["sender_id"].asString == me.id && it["gift_type"].asString == "Улыбка" }
        }
    }
}
