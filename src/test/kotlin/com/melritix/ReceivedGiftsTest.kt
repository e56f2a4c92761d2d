/*
 * A free gift sent before launch must appear in the 24-hour gifts list and in the gift collection.
 * A 50 Shy gift sent while the app runs must show up once the clock is moved 30 s on. It must also
 * raise a signal naming the sender and the cashback.
 */
package com.melritix

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class ReceivedGiftsTest : AppTest() {
    private val me by lazy { register("Получательница") }
    private val admirer by lazy { register("Поклонник") }

    private fun gift(type: String, price: Int) = call("POST", "gifts/send", admirer.token, mapOf(
        "recipient_id" to me.id, "gift_type" to type, "price" to price, "idempotency_key" to type))

    override fun beforeLaunch() {
        gift("Привет", 0)
        signedInAs(me)
    }

    @Test
    fun receivedGiftsAreListedAndANewOneRaisesASignal() {
        pastIntro()
        openFromDrawer("Подарки за 24ч")
        waitForText("Подарки за 24 часа")
        waitForText("Поклонник")
        click("Рядом")
        openFromDrawer("Подарки")
        waitForText("Коллекция подарков")
        waitForText("Привет")

        // A paid gift after the first sync: the next periodic sync raises a signal.
        stub.paymentsPaid = true
        call("POST", "payments/test-credit", admirer.token, mapOf("amount" to 100, "idempotency_key" to "top"))
        gift("Сердечко", 50)
        compose.mainClock.advanceTimeBy(30_000)
        waitForText("Сердечко · 50 Shy")
        click("Рядом")
        openFromDrawer("Сигналы")
        waitForText("Новый подарок")
        // 5 Shy is a tenth of the 50 Shy price, as BackendStub.sendGift computes the cashback.
        compose.onNodeWithText("Поклонник отправил(а) платный подарок, кешбэк 5 Shy").assertExists()
    }
}
