/*
 * Signs in through the form. A wrong password must show the invalid-credentials message, then the
 * right one must open the main screen and leave tokens stored.
 */
package com.melritix

import androidx.test.core.app.ApplicationProvider
import com.melritix.core.token.TokenManager
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun wrongPasswordIsExplainedThenTheRightOneOpensTheMainScreen() {
        val account = register()
        pastIntro()
        type("Email", account.email)
        type("Пароль", "wrong-password")
        click("Войти")
        waitForText("Неверный email или пароль")

        type("Пароль", account.password)
        click("Войти")
        waitForText("Рядом")
        assertTrue(TokenManager(ApplicationProvider.getApplicationContext()).isLoggedIn())
    }
}
