/*
 * Checks through the UI that a chat message arriving after the first sync becomes an unread
 * signal. The signal shows as a reply dialog, as a badge of 1 on the chat tab and as an entry on
 * the signals screen. beforeLaunch gets the chat id from greet, posts one message and signs in
 * before the app starts, so that message is already known. The badge setting is then switched off
 * and on, with the stored preference checked in between, and opening the chat tab must clear the
 * badge.
 */
package com.melritix

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.melritix.data.LocalDataStore
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationsTest : AppTest() {
    private val me by lazy { register("Слушательница") }
    private val writer by lazy { register("Писатель") }
    private lateinit var chatId: String
    /** The chat tab's badge: one unread chat-type signal. */
    private val chatBadge = hasContentDescription("Общение") and hasText("1")

    override fun beforeLaunch() {
        chatId = greet(writer, me)
        call("POST", "chats/$chatId/messages", writer.token, mapOf("text" to "Первое"))
        signedInAs(me)
    }

    @Test
    fun aNewMessageBecomesASignalWithBadgeAndDialogAndTheSettingsAreKept() {
        pastIntro()
        // The first sync only records what is known; the next message is news.
        compose.waitUntil(15_000) { LocalDataStore().chatMessagesFlow.value.isNotEmpty() }
        call("POST", "chats/$chatId/messages", writer.token, mapOf("text" to "Как насчёт кофе?"))
        // MainApp refreshes every 30 s; the clock is moved on until that refresh has run.
        compose.waitUntil(15_000) {
            // Each poll of the wait moves the clock one whole refresh period, so the check does
            // not depend on how many polls a refresh needs.
            compose.mainClock.advanceTimeBy(30_000)
            compose.onAllNodesWithText("Вам ответили").fetchSemanticsNodes().isNotEmpty()
        }
        click("Сохранить на потом")
        compose.onNode(chatBadge).assertExists()

        openFromDrawer("Сигналы")
        waitForText("Как насчёт кофе?")
        click("Значки в приложении")
        compose.onNode(chatBadge).assertDoesNotExist()
        val saved = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("shysignal_notifications", Context.MODE_PRIVATE).getString("notification_settings", null)
        // The stored value is the failure message, so an unexpected JSON shape shows up in the
        // report; the !! fails the test when nothing is stored.
        assertTrue(saved.toString(), saved!!.contains("\"inAppBadgesEnabled\":false"))
        click("Значки в приложении")
        compose.onNode(chatBadge).assertExists()

        // Opening the tab marks its signals read.
        compose.onNodeWithContentDescription("Общение").performClick()
        waitForText("Как насчёт кофе?")
        compose.onNode(chatBadge).assertDoesNotExist()
    }
}
