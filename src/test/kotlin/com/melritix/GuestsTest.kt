package com.melritix

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class GuestsTest : AppTest() {
    private val me by lazy { register("Хозяйка") }

    /** Two other users open this user's profile, the earlier one first. */
    override fun beforeLaunch() {
        for (visitor in listOf("Ранний", "Поздняя")) {
            call("POST", "presence/encounters/${me.id}/profile-view", register(visitor).token, emptyMap<String, Any>())
            Thread.sleep(5) // distinct visit times, to the millisecond the app keeps
        }
        signedInAs(me)
    }

    @Test
    fun visitorsAreListedNewestFirst() {
        pastIntro()
        openFromDrawer("Гости")
        waitForText("Ранний")
        waitForText("Поздняя")
        val top = { nickname: String -> compose.onNodeWithText(nickname).getBoundsInRoot().top }
        assertTrue(top("Поздняя") < top("Ранний"))
    }
}
