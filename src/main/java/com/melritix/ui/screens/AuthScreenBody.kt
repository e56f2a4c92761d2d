/*
 * Login and registration form that edits state hoisted by its caller and calls LocalDataStore for
 * sign-in, sign-up, password reset and verification mail. Registration is a three-step wizard
 * tracked by registrationStep: 0 for credentials, invite code and nickname, 1 for birth date and
 * preferences, 2 for accepting the rules. Every data-store call goes through launchAuth, which
 * raises isLoading and clears both message lines first. Failures reach errorMessage through fail
 * or humanReadableAuthError. Whether the main button is enabled is decided by the caller through
 * canContinue.
 */
package com.melritix.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.SignalSecondaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Stored value to visible label, shared by registration and the profile filters.
internal val genderOptions = listOf("female" to "Женщина", "male" to "Мужчина")
/**
 * Choices for searchMode shown on step 1; whatever ChoiceField reports as selected is what
 * createUserWithEmail later receives.
 */
internal val searchModeOptions = listOf("opposite" to "Противоположный пол", "same" to "Свой пол", "any" to "Не важно")
/**
 * Choices for intentMode on step 1, passed to createUserWithEmail the same way as searchMode.
 */
internal val intentModeOptions = listOf("not_sure" to "Пока не знаю", "friendship" to "Общение и дружба", "relationship" to "Отношения")

/**
 * Login form and the three registration steps. The values belong to AuthScreen; this body writes
 * them back, and onAuthSuccess gets true for a new account.
 */
@Composable
internal fun AuthScreenBody(
    canContinue: Boolean,
    isLogin: MutableState<Boolean>,
    registrationStep: MutableState<Int>,
    errorMessage: MutableState<String>,
    infoMessage: MutableState<String>,
    verificationPending: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    inviteCode: MutableState<String>,
    birthDate: MutableState<String>,
    gender: MutableState<String>,
    searchMode: MutableState<String>,
    intentMode: MutableState<String>,
    acceptedRules: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    dataStore: LocalDataStore,
    context: Context,
    onAuthSuccess: (Boolean) -> Unit
) {
    // Wraps each auth call: loading is raised and both message lines are cleared before the
    // suspend block runs, so an old error or notice does not remain beside the new result, and
    // loading drops once the block returns.
    fun launchAuth(block: suspend () -> Unit) {
        scope.launch {
            isLoading.value = true
            errorMessage.value = ""
            infoMessage.value = ""
            block()
            isLoading.value = false
        }
    }
    // Marks verification as pending when the error text contains either the server code or the
    // English phrase (case-insensitive), which reveals the resend button below; any other error
    // sets the flag back to false. The text shown comes from humanReadableAuthError.
    fun fail(error: Throwable) {
        verificationPending.value = error.message?.contains("EMAIL_VERIFICATION_REQUIRED") == true ||
            error.message?.contains("Email verification required", ignoreCase = true) == true
        errorMessage.value = humanReadableAuthError(error.message)
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(ShySpacing.md),
        verticalArrangement = Arrangement.spacedBy(ShySpacing.sm)
    ) {
        // Switching mode clears the error but keeps registrationStep and every typed field, so
        // returning to registration resumes at the same step.
        Row(horizontalArrangement = Arrangement.spacedBy(ShySpacing.xs)) {
            ModeButton("Вход", isLogin.value, Modifier.weight(1f)) { isLogin.value = true; errorMessage.value = "" }
            ModeButton("Регистрация", !isLogin.value, Modifier.weight(1f)) { isLogin.value = false; errorMessage.value = "" }
        }
        if (!isLogin.value) RegistrationProgress(registrationStep.value)

        // Email and password are shown in login mode and on registration step 0 only; later steps
        // keep the values in state without showing the fields.
        if (isLogin.value || registrationStep.value == 0) {
            OutlinedTextField(
                value = email.value, onValueChange = { email.value = it }, label = { Text("Email") },
                modifier = Modifier.fillMaxWidth(), singleLine = true, colors = lightTextFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it }, label = { Text("Пароль") },
                modifier = Modifier.fillMaxWidth(), singleLine = true, colors = lightTextFieldColors(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
        }
        if (!isLogin.value) when (registrationStep.value) {
            0 -> {
                OutlinedTextField(
                    value = inviteCode.value, onValueChange = { inviteCode.value = it }, label = { Text("Код приглашения") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, colors = lightTextFieldColors()
                )
                OutlinedTextField(
                    value = nickname.value, onValueChange = { nickname.value = it }, label = { Text("Никнейм") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, colors = lightTextFieldColors()
                )
                Text("Пароль — не короче 10 символов.", color = ShyColors.inkMuted, style = MaterialTheme.typography.bodySmall)
            }
            1 -> {
                // Only digits are kept and at most eight of them, so typing 01.02.1990 stores
                // 01021990 in the day-month-year order the label asks for.
                OutlinedTextField(
                    value = birthDate.value, onValueChange = { birthDate.value = it.filter(Char::isDigit).take(8) },
                    label = { Text("Дата рождения (ДДММГГГГ)") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, colors = lightTextFieldColors(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                ChoiceField("Пол", gender.value, genderOptions) { gender.value = it }
                ChoiceField("Кого ищете", searchMode.value, searchModeOptions) { searchMode.value = it }
                ChoiceField("Чего ждёте от встречи", intentMode.value, intentModeOptions) { intentMode.value = it }
            }
            else -> Row(
                modifier = Modifier.fillMaxWidth().clickable { acceptedRules.value = !acceptedRules.value },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the row click and the checkbox toggle acceptedRules, so tapping the text
                // works as well.
                Checkbox(checked = acceptedRules.value, onCheckedChange = { acceptedRules.value = it })
                Text("Мне есть 18 лет, я принимаю правила и соглашения", style = MaterialTheme.typography.bodyMedium)
            }
        }

        if (errorMessage.value.isNotBlank()) {
            Text(errorMessage.value, color = ShyColors.error, style = MaterialTheme.typography.bodySmall)
        }
        if (infoMessage.value.isNotBlank()) {
            Text(infoMessage.value, color = ShyColors.inkMuted, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
        }

        // Loading takes priority over mode, so a running request shows the wait text; on steps 0
        // and 1 the button only advances, and the account is created only from step 2.
        SignalPrimaryAction(
            text = when {
                isLoading.value -> "Подождите…"
                isLogin.value -> "Войти"
                registrationStep.value < 2 -> "Далее"
                else -> "Создать аккаунт"
            },
            enabled = canContinue,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                when {
                    isLogin.value -> launchAuth {
                        dataStore.signInWithEmail(context, email.value, password.value)
                            .onSuccess { onAuthSuccess(false) }
                            .onFailure(::fail)
                    }
                    registrationStep.value == 0 -> registrationStep.value = 1
                    // Step 1 advances only when normalizeBirthDate returns non-null; otherwise the
                    // age message is shown and the step stays at 1.
                    registrationStep.value == 1 -> if (normalizeBirthDate(birthDate.value) == null) {
                        errorMessage.value = "Нужна реальная дата рождения, регистрация доступна с 18 лет"
                    } else {
                        errorMessage.value = ""
                        registrationStep.value = 2
                    }
                    else -> launchAuth {
                        // birthDate holds the raw digits, so it is normalized again for the
                        // request, and orEmpty turns a null result into an empty string.
                        dataStore.createUserWithEmail(
                            context = context,
                            email = email.value,
                            password = password.value,
                            inviteCode = inviteCode.value,
                            nickname = nickname.value,
                            birthDate = normalizeBirthDate(birthDate.value).orEmpty(),
                            gender = gender.value,
                            searchMode = searchMode.value,
                            intentMode = intentMode.value
                        ).onSuccess { onAuthSuccess(true) }.onFailure(::fail)
                    }
                }
            }
        )
        // Back shows from step 1 onward; each press lowers the step by one and clears the error,
        // while all typed values stay.
        if (!isLogin.value && registrationStep.value > 0) {
            SignalSecondaryAction("Назад", { registrationStep.value -= 1; errorMessage.value = "" }, Modifier.fillMaxWidth())
        }
        if (isLogin.value) {
            // Reset uses whatever is in the email field; the success text from the data store goes
            // into infoMessage, which launchAuth cleared beforehand. The button is disabled while
            // any auth call runs.
            TextButton(onClick = {
                launchAuth {
                    dataStore.requestPasswordReset(context, email.value)
                        .onSuccess { infoMessage.value = it }
                        .onFailure { errorMessage.value = humanReadableAuthError(it.message) }
                }
            }, enabled = !isLoading.value) { Text("Забыли пароль?") }
        }
        // Shown only after fail has seen a verification error; successful resends do not clear the
        // flag, so the button stays available for further tries.
        if (verificationPending.value) {
            TextButton(onClick = {
                launchAuth {
                    dataStore.requestEmailVerification(context, email.value)
                        .onSuccess { infoMessage.value = it }
                        .onFailure { errorMessage.value = humanReadableAuthError(it.message) }
                }
            }, enabled = !isLoading.value) { Text("Отправить письмо подтверждения") }
        }
    }
}
