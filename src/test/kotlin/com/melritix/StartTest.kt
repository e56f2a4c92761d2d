/*
 * With tokens stored before launch, the intro shows first and the restored account's nickname then
 * appears on the profile.
 */
package com.melritix

import org.junit.Test

class StartTest : AppTest() {
    private val account by lazy { register("Вернувшаяся") }

    override fun beforeLaunch() = signedInAs(account)

    @Test
    fun storedTokensRestoreTheSessionAfterTheIntro() {
        waitForText("рядом · безопасно")
        pastIntro()
        click("Профиль")
        waitForText("Вернувшаяся")
    }
}
