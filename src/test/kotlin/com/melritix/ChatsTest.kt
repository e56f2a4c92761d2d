package com.melritix

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatsTest : AppTest() {
    private val me by lazy { register("Собеседница") }
    private val giver by lazy { register("Даритель") }
    private lateinit var chatId: String

    /** The other user's gift opens the chat on the server, and a message follows it. */
    override fun beforeLaunch() {
        chatId = greet(giver, me)
        call("POST", "chats/$chatId/messages", giver.token, mapOf("text" to "Спасибо, что рядом"))
        signedInAs(me)
    }

    @Test
    fun aGiftOpensAChatWhoseMessagesAreShownCheckedSentAndSeenByTheOtherSide() {
        pastIntro()
        compose.onNodeWithContentDescription("Общение").performClick()
        waitForText("Спасибо, что рядом")
        click("Даритель")
        waitForText("Назад")

        // sendChatMessage's word check stops the message before it reaches the server.
        type("Сообщение", "Ну ты и сука")
        click("Отправить")
        waitForText("Сообщение содержит запрещённые слова")

        type("Сообщение", "Увидимся у фонтана")
        click("Отправить")
        waitForText("Увидимся у фонтана")
        val seenByGiver = callList("chats/$chatId/messages", giver.token).map { it["sender_id"].asString to it["text"].asString }
        assertTrue(seenByGiver.toString(), me.id to "Увидимся у фонтана" in seenByGiver)
        assertTrue(seenByGiver.none { it.second.contains("сука") })
        // Blocking from the chat is BlockedUsersTest's flow.
    }
}
