package com.melritix

import org.junit.Assert.assertTrue
import org.junit.Test

class OtherProfileTest : AppTest() {
    private val viewer by lazy { register("Зритель") }
    private val neighbour by lazy { register("Соседка") }

    override fun beforeLaunch() {
        // The neighbour's greeting is what leads the viewer to her profile.
        call("PATCH", "me", neighbour.token, mapOf("bio" to "Читаю у окна"))
        greet(neighbour, viewer)
        signedInAs(viewer)
    }

    @Test
    fun anotherProfileIsLoadedTheVisitRecordedAndGiftsOffered() {
        pastIntro()
        openFromDrawer("Подарки за 24ч")
        click("Соседка")
        // Only GET users/{id} knows her status: the gift list carries just her name.
        waitForText("Читаю у окна")
        compose.waitUntil(10_000) { callList("me/guests", neighbour.token).any { it["visitor_id"].asString == viewer.id } }

        click("Бесплатный подарок")
        waitForText("Бесплатный подарок отправлен")
        assertTrue(callList("gifts/history", neighbour.token).any { it["sender_id"].asString == viewer.id && it["price"].asInt == 0 })

        click("Выбрать подарок")
        waitForText("Все подарки")
    }
}
