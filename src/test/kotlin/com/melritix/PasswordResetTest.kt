/*
 * Checks that forgot-password and e-mail verification show the server's reply text. The second
 * account is registered only after verification is switched on, so its login is held back until it
 * is confirmed.
 */
package com.melritix

import org.junit.Test

class PasswordResetTest : AppTest() {
    @Test
    fun resetAndVerificationShowTheServersMessage() {
        val account = register()
        stub.emailVerificationRequired = true
        val pending = register()
        pastIntro()
        type("Email", account.email)
        click("Забыли пароль?")
        waitForText("Запрос на сброс пароля")

        type("Email", pending.email)
        type("Пароль", pending.password)
        click("Войти")
        waitForText("Подтвердите email")
        click("Отправить письмо подтверждения")
        waitForText("Запрос на подтверждение")
    }
}
