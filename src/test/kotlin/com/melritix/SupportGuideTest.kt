package com.melritix

import org.junit.Test

class SupportGuideTest : AppTest() {
    private val account by lazy { register() }

    override fun beforeLaunch() = signedInAs(account)

    @Test
    fun theDrawerOpensSupportAndTheGuideWithTheirContent() {
        pastIntro()
        waitForText("Стать видимым")
        openFromDrawer("Поддержка")
        waitForText("Человек ответит человеку")
        waitForText("Ваше сообщение")

        back()
        waitForText("Стать видимым")
        openFromDrawer("Руководство")
        waitForText("Как здесь всё устроено")
        waitForText("PIN закрывает приложение на этом телефоне")
    }
}
