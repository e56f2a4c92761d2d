package com.melritix

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class BlockedUsersTest : AppTest() {
    private val me by lazy { register("Осторожная") }
    private val pest by lazy { register("Навязчивый") }
    private val strict by lazy { register("Строгая") }

    private fun blockedIds() = call("GET", "blocks", me.token)["blocked"].asJsonArray.map { it.asJsonObject["user_id"].asString }
    private fun tab(label: String) = compose.onNodeWithContentDescription(label).performClick()

    /** Both open a chat with a gift; then the strict one blocks this user. */
    override fun beforeLaunch() {
        for (sender in listOf(pest, strict)) greet(sender, me)
        call("POST", "blocks", strict.token, mapOf("user_id" to me.id))
        signedInAs(me)
    }

    @Test
    fun blockedAndBlockingUsersAreHiddenFromChatsAndTheBlacklistUnblocks() {
        pastIntro()
        // The block against this user arrives as a signal, and that chat is not offered.
        waitForText("Строгая ограничил(а) общение")
        click("Сохранить на потом")
        tab("Общение")
        click("Навязчивый")
        text("Строгая").assertDoesNotExist()

        click("Заблокировать")
        compose.waitUntil(15_000) { blockedIds() == listOf(pest.id) }
        // Still hidden when the chat list is built anew from the server.
        tab("Рядом")
        waitForText("Стать видимым")
        tab("Общение")
        waitForText("Пока нет диалогов")
        text("Навязчивый").assertDoesNotExist()

        tab("Рядом")
        openFromDrawer("Чёрный список")
        waitForText("Навязчивый")
        click("Разблокировать")
        waitForText("Список границ пуст")
        assertEquals(emptyList<String>(), blockedIds())
    }
}
