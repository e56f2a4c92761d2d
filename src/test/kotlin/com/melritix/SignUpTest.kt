/*
 * Walks the three sign-up steps twice. The first try, after the date step rejects 31 February,
 * uses an e-mail that is already registered and must fail with no tokens stored. The second try
 * goes back two steps and changes only the e-mail, relying on the other entries being kept, and
 * ends at the PIN offer, which is declined.
 */
package com.melritix

import androidx.test.core.app.ApplicationProvider
import com.melritix.core.token.TokenManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.BackendStub

class SignUpTest : AppTest() {
    @Test
    fun threeStepsCreateTheAccountAndOfferAPinOnce() {
        val taken = register()
        pastIntro()
        click("Регистрация")
        type("Email", taken.email)
        type("Пароль", "password-123")
        type("Код приглашения", BackendStub.DEFAULT_INVITE_CODES.first())
        type("Никнейм", "Новенькая")
        click("Далее")
        type("Дата рождения", "31022001")
        click("Далее")
        waitForText("Нужна реальная дата рождения")
        type("Дата рождения", "05051995")
        click("Далее")
        click("Мне есть 18 лет")
        click("Создать аккаунт")
        waitForText("Этот email уже зарегистрирован")
        assertFalse(TokenManager(ApplicationProvider.getApplicationContext()).isLoggedIn())

        click("Назад")
        click("Назад")
        type("Email", "new@example.test")
        click("Далее")
        click("Далее")
        click("Создать аккаунт")
        waitForText("Личная защита")
        assertTrue(TokenManager(ApplicationProvider.getApplicationContext()).isLoggedIn())
        click("Не сейчас")
        waitForText("Рядом")
    }
}
