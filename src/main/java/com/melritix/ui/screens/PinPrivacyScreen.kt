/*
 * PIN lock screens for one user: an unlock gate and a settings flow that sets, changes or turns
 * off a phone-local PIN through PinLockManager. Both screens render inside PinShell and read
 * digits through PinField. Each attempt calls manager.verify. A Success result moves the user on,
 * while Wrong and Locked become messages showing attempts or seconds left. The settings screen is
 * a small state machine over PrivacyMode, with remembered input held between steps. Changing a PIN
 * runs VerifyChange, NewPin, ConfirmPin, then setPin. Turning it off runs VerifyDisable, then
 * clearPin.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melritix.core.privacy.PinCheckResult
import com.melritix.core.privacy.PinLockManager
import com.melritix.ui.components.SignalBackdrop
import com.melritix.ui.components.SignalMark
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.SignalSecondaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize

/**
 * Gate shown over an open account: only a Success from manager.verify for userId calls onUnlocked.
 * A forgotten PIN is handled by handing off to onSignOut, and this screen never clears the stored
 * PIN itself.
 */
@Composable
fun PinUnlockScreen(
    userId: String,
    nickname: String,
    manager: PinLockManager,
    onUnlocked: () -> Unit,
    onSignOut: () -> Unit
) {
    // pin and message are remembered, so they survive recomposition but start empty each time the
    // screen enters composition.
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }

    PinShell(
        title = "Только ваше пространство",
        subtitle = "$nickname, введите PIN этого телефона. Серверный пароль здесь не используется."
    ) {
        // Every edit clears the message, so an old error does not sit under a new attempt.
        PinField(value = pin, onValueChange = { pin = it; message = "" }, enabled = true)
        if (message.isNotBlank()) {
            Text(message, color = ShyColors.error, style = MaterialTheme.typography.bodySmall)
        }
        // The button is active only for 4 to 6 digits, and PinField already caps input at six. For
        // example, "123" keeps it disabled and "1234" enables it. The entry is cleared after every
        // attempt, whatever the result.
        SignalPrimaryAction(
            text = "Открыть ShySignal",
            enabled = pin.length in 4..6,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                when (val result = manager.verify(userId, pin)) {
                    // Success is matched as a single value, while Wrong and Locked are matched by
                    // type because they carry attemptsRemaining and secondsRemaining.
                    PinCheckResult.Success -> onUnlocked()
                    is PinCheckResult.Wrong -> message = "PIN не подошёл. Осталось попыток: ${result.attemptsRemaining}"
                    is PinCheckResult.Locked -> message = "Слишком много попыток. Повторите через ${result.secondsRemaining} сек."
                }
                pin = ""
            }
        )
        SignalSecondaryAction(
            text = "Забыли PIN? Войти заново",
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
fun PinPrivacyScreen(
    padding: PaddingValues,
    userId: String,
    manager: PinLockManager,
    mandatorySetup: Boolean = false,
    onSaved: () -> Unit,
    onClose: (() -> Unit)? = null
) {
    // enabled is read from the manager only when first remembered. After that it is updated
    // locally right after clearPin or setPin, not re-read.
    var enabled by remember { mutableStateOf(manager.isEnabledFor(userId)) }
    // With a PIN already set, the screen opens on the summary; otherwise it goes straight to
    // creating one.
    var mode by remember { mutableStateOf(if (enabled) PrivacyMode.Overview else PrivacyMode.NewPin) }
    var pin by remember { mutableStateOf("") }
    // firstPin holds the first entry while ConfirmPin asks for it again.
    var firstPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    // Clears all typed digits and errors before switching steps, so nothing leaks from one step
    // into the next. NewPin to ConfirmPin skips this, because it would wipe firstPin.
    fun reset(nextMode: PrivacyMode) {
        pin = ""
        firstPin = ""
        error = ""
        mode = nextMode
    }

    PinShell(
        modifier = Modifier.padding(padding),
        title = if (mandatorySetup) "Личная защита" else "PIN и приватность",
        subtitle = if (mandatorySetup) "По желанию закройте приложение PIN-кодом. Он действует только на этом телефоне." else "PIN скрывает уже открытый аккаунт, когда телефон оказывается не у вас."
    ) {
        // Overview leads to both verify modes. Verify-change leads to NewPin, NewPin leads to
        // ConfirmPin, and ConfirmPin saves.
        when (mode) {
            PrivacyMode.Overview -> {
                StatusLine("PIN включён", "Приложение блокируется после ухода в фон")
                SignalPrimaryAction("Сменить PIN", { reset(PrivacyMode.VerifyChange) }, Modifier.fillMaxWidth())
                SignalSecondaryAction("Отключить PIN", { reset(PrivacyMode.VerifyDisable) }, Modifier.fillMaxWidth())
                SignalSecondaryAction("Готово", onSaved, Modifier.fillMaxWidth())
            }
            // Both verify modes share one form, and the Success branch below picks the outcome by
            // checking mode.
            PrivacyMode.VerifyDisable, PrivacyMode.VerifyChange -> {
                Text("Сначала подтвердите текущий PIN", style = MaterialTheme.typography.titleMedium)
                PinField(pin, { pin = it; error = "" })
                PinError(error)
                SignalPrimaryAction("Подтвердить", enabled = pin.length in 4..6, modifier = Modifier.fillMaxWidth(), onClick = {
                    when (val result = manager.verify(userId, pin)) {
                        // In disable mode, success removes the PIN, marks it off and leaves
                        // through onSaved. In change mode it goes on to NewPin, where enabled is
                        // still true, so the title reads "Новый PIN" and Back returns to Overview.
                        PinCheckResult.Success -> if (mode == PrivacyMode.VerifyDisable) { manager.clearPin(userId); enabled = false; onSaved() } else reset(PrivacyMode.NewPin)
                        is PinCheckResult.Wrong -> error = "Осталось попыток: ${result.attemptsRemaining}"
                        is PinCheckResult.Locked -> error = "Повторите через ${result.secondsRemaining} сек."
                    }
                    pin = ""
                })
                SignalSecondaryAction("Назад", { reset(PrivacyMode.Overview) }, Modifier.fillMaxWidth())
            }
            PrivacyMode.NewPin -> {
                Text(if (enabled) "Новый PIN" else "Придумайте PIN", style = MaterialTheme.typography.titleMedium)
                Text("От 4 до 6 цифр. Не используйте дату рождения.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                PinField(pin, { pin = it; error = "" })
                PinError(error)
                // Continue copies the entry into firstPin, empties the field and moves to
                // ConfirmPin directly, without reset.
                SignalPrimaryAction("Продолжить", enabled = pin.length in 4..6, modifier = Modifier.fillMaxWidth(), onClick = {
                    if (pin.length !in 4..6) error = "Нужно от 4 до 6 цифр" else { firstPin = pin; pin = ""; mode = PrivacyMode.ConfirmPin }
                })
                // Mandatory setup with an onClose offers a skip. An existing PIN (the change flow)
                // returns to Overview. Otherwise this is first-time setup, and Back exits through
                // onSaved without storing anything.
                if (mandatorySetup && onClose != null) SignalSecondaryAction("Не сейчас", onClose, Modifier.fillMaxWidth())
                else if (enabled) SignalSecondaryAction("Назад", { reset(PrivacyMode.Overview) }, Modifier.fillMaxWidth())
                else SignalSecondaryAction("Назад", onSaved, Modifier.fillMaxWidth())
            }
            PrivacyMode.ConfirmPin -> {
                Text("Повторите PIN", style = MaterialTheme.typography.titleMedium)
                PinField(pin, { pin = it; error = "" })
                PinError(error)
                // A mismatch clears only the second entry and keeps firstPin, so the user retries
                // confirmation: first 1234, then 1243, shows the error and stays here. A match
                // stores the PIN via setPin, sets enabled and calls onSaved.
                SignalPrimaryAction("Включить защиту", enabled = pin.length in 4..6, modifier = Modifier.fillMaxWidth(), onClick = {
                    if (pin != firstPin) { error = "PIN-коды не совпадают"; pin = "" }
                    else { manager.setPin(userId, pin); enabled = true; onSaved() }
                })
                // firstPin is left as is here, and the next Continue overwrites it.
                SignalSecondaryAction("Назад", { pin = ""; error = ""; mode = PrivacyMode.NewPin }, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Shared frame for both screens: a full-screen backdrop, a centred column with mark, title and
 * subtitle, and the caller's content inside a pane. The caller's modifier applies to the column,
 * not the backdrop, so padding from the settings screen leaves the backdrop full-size.
 */
@Composable
private fun PinShell(
    modifier: Modifier = Modifier,
    title: String, subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    SignalBackdrop(Modifier.fillMaxSize()) {
        Column(
            modifier = modifier.fillMaxSize().padding(horizontal = ShySize.screenHorizontalPadding, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SignalMark(Modifier.size(64.dp))
            Spacer(Modifier.height(20.dp))
            Text(title, color = ShyColors.ink, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, color = ShyColors.inkMuted, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))
            SignalPane(Modifier.fillMaxWidth(), SignalPaneTone.Pearl) { content() }
        }
    }
}

@Composable
private fun PinField(value: String, onValueChange: (String) -> Unit, enabled: Boolean = true) {
    // Filtering runs before the parent sees the value, so parent state never holds non-digits or
    // more than six characters. Pasting "12a34567" filters to "1234567", then take(6) gives
    // "123456".
    OutlinedTextField(
        value = value,
        // Keep only digits, at most six of them
        onValueChange = { onValueChange(it.filter { char -> char.isDigit() }.take(6)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("PIN") },
        placeholder = { Text("••••") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true
    )
    // One dot per possible digit; entered digits are drawn larger and highlighted
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        // Dots with index below value.length are filled: with "1234", dots 0–3 are highlighted and
        // dots 4–5 stay plain.
        repeat(6) { index ->
            Box(
                Modifier
                    .padding(horizontal = 4.dp)
                    .size(if (index < value.length) 9.dp else 7.dp)
                    .background(
                        brush = if (index < value.length) Brush.radialGradient(listOf(ShyColors.warmCoral, ShyColors.signalViolet)) else Brush.linearGradient(listOf(ShyColors.pearlLine, ShyColors.pearlLine)),
                        shape = CircleShape
                    )
            )
        }
    }
}

/**
 * A blank error draws nothing, so no empty text line takes space in the column.
 */
@Composable
private fun PinError(error: String) {
    if (error.isNotBlank()) Text(error, color = ShyColors.error, style = MaterialTheme.typography.bodySmall)
}

/**
 * Two-line label, a title over a muted subtitle, used by the Overview step to report that the PIN
 * is on.
 */
@Composable
private fun StatusLine(title: String, subtitle: String) {
    Column {
        Text(title, color = ShyColors.ink, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = ShyColors.inkMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Steps of the settings flow. The current value picks which form PinPrivacyScreen shows.
 */
internal enum class PrivacyMode { Overview, NewPin, ConfirmPin, VerifyChange, VerifyDisable }
