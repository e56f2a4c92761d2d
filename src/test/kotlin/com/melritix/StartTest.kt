package com.melritix

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withoutTokensTheIntroLeadsToTheAuthScreen() {
        pastIntro()
        waitForText("Пароль")
    }
}
