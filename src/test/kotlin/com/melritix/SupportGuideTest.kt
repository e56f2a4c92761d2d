/*
 * Sends a support message from the drawer and checks three things: the confirmation, that the
 * input no longer holds the text, and that the server recorded exactly that one message. It then
 * goes back and opens the guide to find its content.
 */
package com.melritix

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Test

class SupportGuideTest : AppTest() {
    private val account by lazy { register() }

    override fun beforeLaunch() = signedInAs(account)

    @Test
    fun theDrawerOpensSupportWhichSendsAMessageAndTheGuideWithTheirContent() {
        pastIntro()
        waitForText("Стать видимым")
        openFromDrawer("Поддержка")
        waitForText("Человек ответит человеку")
        type("Ваше сообщение", "Не прошла оплата, помогите")
        click("Отправить в поддержку")
        waitForText("Сообщение получено")
        compose.onNode(hasSetTextAction()).assert(hasText("Не прошла оплата", substring = true).not())
        assertEquals(listOf("Не прошла оплата, помогите"), stub.supportTextsOf(account.id))

        back()
        waitForText("Стать видимым")
        openFromDrawer("Руководство")
        waitForText("Как здесь всё устроено")
        waitForText("PIN закрывает приложение на этом телефоне")
    }
}
