/*
 * Opens the balance screen with no operations and tries a 100 Shy top-up while payments answer
 * unpaid, which must be refused. It then switches payments to paid and checks the success message,
 * the new operation row, the balance shown and the server's economy balance of 100.
 */
package com.melritix

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class TopUpTest : AppTest() {
    private val account by lazy { register("Копилка") }

    override fun beforeLaunch() = signedInAs(account)

    @Test
    fun anUnpaidCreditIsExplainedAndAPaidOneArrives() {
        pastIntro()
        openFromDrawer("Ваши возможности")
        waitForText("Баланс Shy")
        waitForText("Операций пока нет")
        click("Пополнить на 100 Shy")
        waitForText("Оплата не прошла: платёж не оплачен")

        stub.paymentsPaid = true
        click("Пополнить на 100 Shy")
        waitForText("Зачислено 100 Shy")
        waitForText("Пополнение баланса")
        waitForText("+100")
        compose.onNodeWithText("100 Shy").assertExists()
        assertEquals(100, call("GET", "me/economy", account.token)["balance"].asInt)
    }
}
