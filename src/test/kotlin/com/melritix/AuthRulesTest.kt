/*
 * Plain JUnit tests of three pure UI-layer functions: normalizeBirthDate with an injected today,
 * the mapping of raw auth errors to Russian messages, and nextResponseJoy's choice from a
 * notification list.
 */
package com.melritix

import com.melritix.data.AppNotification
import com.melritix.ui.nextResponseJoy
import com.melritix.ui.screens.humanReadableAuthError
import com.melritix.ui.screens.normalizeBirthDate
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The sign-up form's date rule, the readable auth errors and the choice of the response dialog. */
class AuthRulesTest {
    /**
     * A fixed day keeps the age rule independent of the clock.
     */
    private val today = LocalDate.of(2025, 6, 15)

    @Test
    fun aBirthDateInAnyOfTheThreeFormsBecomesIsoOnlyFromTheEighteenthBirthday() {
        // The same date written as bare digits (day, month, year), as ISO with surrounding spaces
        // trimmed, or with dots all gives ISO. 2007-06-15 is exactly the eighteenth birthday on
        // today, so it passes.
        assertEquals("2007-06-15", normalizeBirthDate("15062007", today))
        assertEquals("2007-06-15", normalizeBirthDate(" 2007-06-15 ", today))
        assertEquals("2007-06-15", normalizeBirthDate("15.06.2007", today))
        // A date one day later turns 18 only tomorrow, so it gives null. An impossible day and a
        // slash separator are refused as well.
        assertNull(normalizeBirthDate("16.06.2007", today))
        assertNull(normalizeBirthDate("31.04.2000", today))
        assertNull(normalizeBirthDate("15/06/2000", today))
    }

    @Test
    fun authErrorsAreReadableWithTheFirstMatchingRuleWinning() {
        // This text carries HTTP 422 yet maps to the agreements message, so that rule is checked
        // before the generic 422 rule below.
        assertEquals("Нужно принять правила и соглашения", humanReadableAuthError("Required agreements must be accepted (HTTP 422)"))
        assertEquals("Неверный email или пароль", humanReadableAuthError("Invalid email or password"))
        assertEquals("Подтвердите email по одноразовой ссылке из письма", humanReadableAuthError("EMAIL_VERIFICATION_REQUIRED"))
        assertEquals("Неверный код участника тестирования", humanReadableAuthError("Неверный код закрытого тестирования"))
        assertEquals("Сейчас регистрация доступна только пользователям 18+", humanReadableAuthError("Registration is available only for users 18+"))
        assertEquals("Слишком много попыток. Подождите несколько минут", humanReadableAuthError("Ошибка API: HTTP 429"))
        // A bare timeout and a connect timeout get different texts.
        assertEquals("Сервер долго не отвечает. Проверьте интернет", humanReadableAuthError("timeout"))
        assertEquals(
            "Не удалось подключиться к серверу. Проверьте интернет, VPN или попробуйте мобильную сеть",
            humanReadableAuthError("connect timed out"),
        )
        assertEquals("Проверьте email, пароль, дату рождения и никнейм", humanReadableAuthError("Ошибка API: HTTP 422"))
        // Null gives the default text, and an unmatched message is returned unchanged.
        assertEquals("Не удалось выполнить запрос", humanReadableAuthError(null))
        assertEquals("Что-то своё", humanReadableAuthError("Что-то своё"))
    }

    @Test
    fun theResponseDialogOffersTheFirstUnreadMessageChatOrRequestNotOfferedBefore() {
        val read = AppNotification(type = "message", eventKey = "m0", isRead = true)
        val gift = AppNotification(type = "gift", eventKey = "g1")
        val offered = AppNotification(type = "message", eventKey = "m1")
        val next = AppNotification(id = "c2", type = "chat")
        // The read message and the gift are skipped, and m1 equals the last offered key, so the
        // chat is picked.
        assertEquals(next, nextResponseJoy(listOf(read, gift, offered, next), lastEventKey = "m1"))
        // With the chat c2 offered last, and the other two skipped, nothing is left to offer.
        assertNull(nextResponseJoy(listOf(read, gift, next), lastEventKey = "c2"))
        // Without a last key, the earliest eligible entry, the unread message, wins over the later
        // chat.
        assertEquals(offered, nextResponseJoy(listOf(offered, next), lastEventKey = null))
    }
}
