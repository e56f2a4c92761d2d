package com.melritix

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.melritix.core.token.TokenManager
import org.junit.Assert.assertFalse
import org.junit.Test

class NavigationSignOutTest : AppTest() {
    private val account by lazy { register("Путница") }

    override fun beforeLaunch() = signedInAs(account)

    /** The bottom bar comes before the drawer sheet, so its tab is the first node with that exact text. */
    private fun tab(label: String) = compose.onAllNodesWithText(label)[0].performClick()

    @Test
    fun tabsAndDrawerRowsOpenTheirRoutesBackReturnsHomeAndSignOutEndsTheSession() {
        pastIntro()
        waitForText("Стать видимым")
        tab("Встречи")
        waitForText("Сигналы, которые уже пересеклись")
        tab("Общение")
        waitForText("Диалог открывается подарком")
        // Tabs pop down to Home, so back from the second tab skips the first.
        back()
        waitForText("Стать видимым")
        tab("Профиль")
        waitForText("Путница")
        tab("Рядом")
        waitForText("Стать видимым")

        // Drawer rows are pushed over Home, and back returns to it.
        openFromDrawer("Гости")
        waitForText("Те, кто задержал взгляд")
        back()
        waitForText("Стать видимым")
        openFromDrawer("Чёрный список")
        waitForText("Ваша тишина остаётся под вашим контролем")
        back()
        waitForText("Стать видимым")

        openFromDrawer("Выйти")
        waitForText("Забыли пароль?")
        assertFalse(TokenManager(ApplicationProvider.getApplicationContext()).isLoggedIn())
    }
}
