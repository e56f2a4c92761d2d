/*
 * Sets a PIN in the privacy screen, then sends the app to the background and back to bring up the
 * lock. On the lock, a wrong PIN reports the tries left and the right one returns to the main
 * screen. Next, the in-memory session is emptied and the activity recreated, to show that the lock
 * comes before any main-screen text. The test ends on the forgotten-PIN path, which must remove
 * both the tokens and the PIN.
 */
package com.melritix

import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.melritix.core.privacy.PinLockManager
import com.melritix.core.token.TokenManager
import com.melritix.data.LocalDataStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinLockTest : AppTest() {
    private val account by lazy { register("Хранительница") }

    override fun beforeLaunch() = signedInAs(account)

    /**
     * CREATED stops the activity and RESUMED starts it again; that stop is what brings up the
     * lock.
     */
    private fun toBackgroundAndBack() = compose.activityRule.scenario.apply {
        moveToState(Lifecycle.State.CREATED)
        moveToState(Lifecycle.State.RESUMED)
    }

    private fun unlockWith(pin: String) {
        type("PIN", pin)
        click("Открыть ShySignal")
    }

    @Test
    fun aPinSetInPrivacyLocksTheAppOnStopAndOnlyTheRightPinOpensIt() {
        pastIntro()
        waitForText("Стать видимым")
        openFromDrawer("PIN и приватность")
        type("PIN", "2468")
        click("Продолжить")
        type("PIN", "2468")
        click("Включить защиту")
        waitForText("Стать видимым")

        toBackgroundAndBack()
        waitForText("Только ваше пространство")
        unlockWith("1357")
        waitForText("PIN не подошёл. Осталось попыток: 4")
        unlockWith("2468")
        waitForText("Стать видимым")

        // After a restart (tokens kept, memory empty) the restored session is locked before the
        // main screen is ever composed, frame by frame.
        compose.runOnUiThread { LocalDataStore().signOut() }
        // With autoAdvance off, each pass of the loop shows exactly one more frame, so main-screen
        // text on any frame before the lock fails the assertion.
        compose.mainClock.autoAdvance = false
        compose.activityRule.scenario.recreate()
        while (compose.onAllNodesWithText("Только ваше пространство").fetchSemanticsNodes().isEmpty()) {
            listOf("Стать видимым", "Встречи").forEach { assertTrue(it, compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
            compose.mainClock.advanceTimeByFrame()
            // The sleep lets work outside the Compose clock move on between frames.
            Thread.sleep(20)
        }
        compose.mainClock.autoAdvance = true

        // Locked again, a forgotten PIN signs out: tokens and the PIN are gone, the auth screen is back.
        toBackgroundAndBack()
        click("Забыли PIN? Войти заново")
        waitForText("Забыли пароль?")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertFalse(TokenManager(context).isLoggedIn())
        assertFalse(PinLockManager(context).isEnabledFor(account.id))
    }
}
