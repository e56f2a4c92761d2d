/*
 * Builds the sign-in and multi-step registration screen and two plain helpers for birth-date
 * parsing and error wording. AuthScreen owns every form value as a remembered MutableState holder
 * and derives whether the primary action is allowed. It places a BrandHero above a SignalPane that
 * hosts AuthScreenBody, passing the holders down so the body can read and write the same state.
 * The small internal composables and the text-field color function supply shared styling.
 * normalizeBirthDate turns typed dates into ISO strings for adults only, and
 * humanReadableAuthError maps server and network messages to Russian text by checking phrases in a
 * fixed order.
 */
package com.melritix.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.SignalBackdrop
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShyMotion
import com.melritix.ui.theme.ShySize
import com.melritix.ui.theme.ShySpacing
import java.time.LocalDate
import java.time.Period

/**
 * Hoists all login and registration fields here, so switching between login and registration keeps
 * the typed values. The application context, not the activity one, is handed down, and
 * onAuthenticated reaches the body as onAuthSuccess.
 */
@Composable
fun AuthScreen(onAuthenticated: (Boolean) -> Unit, dataStore: LocalDataStore) {
    // The screen opens in login mode; false means registration.
    val isLogin = remember { mutableStateOf(true) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    // The gender, search and intent holders start with a value already chosen, so registration
    // never reaches a choice with nothing selected.
    val gender = remember { mutableStateOf("female") }
    val searchMode = remember { mutableStateOf("opposite") }
    val intentMode = remember { mutableStateOf("not_sure") }
    val acceptedRules = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val infoMessage = remember { mutableStateOf("") }
    val verificationPending = remember { mutableStateOf(false) }
    // Registration stage: 0 is the credentials and profile form, 1 the birth date, and any other
    // value the rules checkbox.
    val registrationStep = remember { mutableStateOf(0) }
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Recomputed on every recomposition. While isLoading is true the action is always disabled,
    // and the if/when is the right-hand operand of &&. In login a 5-character password is rejected
    // and 6 passes. Step 0 needs a 10-character password, a trimmed invite code of at least 8 and
    // a trimmed nickname of at least 2, so "  ABCD1234 " counts as 8.
    val canContinue = !isLoading.value && if (isLogin.value) {
        email.value.isNotBlank() && password.value.length >= 6
    } else when (registrationStep.value) {
        0 -> email.value.isNotBlank() && password.value.length >= 10 && inviteCode.value.trim().length >= 8 && nickname.value.trim().length >= 2
        // Only an input exactly 8 characters long enables this step. That matches the DDMMYYYY
        // form, while the 10-character dashed or dotted forms that normalizeBirthDate also accepts
        // keep the button disabled here.
        1 -> birthDate.value.length == 8
        else -> acceptedRules.value
    }

    // imePadding comes before verticalScroll, so the on-screen keyboard shrinks the scroll
    // viewport and the fields can scroll above it. The padding after the scroll modifier lies
    // inside the scrolled content.
    SignalBackdrop(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            BrandHero(isLogin = isLogin.value)
            SignalPane(
                modifier = Modifier.fillMaxWidth(),
                tone = SignalPaneTone.Pearl,
                contentPadding = PaddingValues(0.dp),
                content = {
                    AuthScreenBody(
                        canContinue = canContinue,
                        isLogin = isLogin,
                        registrationStep = registrationStep,
                        errorMessage = errorMessage,
                        infoMessage = infoMessage,
                        verificationPending = verificationPending,
                        email = email,
                        password = password,
                        nickname = nickname,
                        inviteCode = inviteCode,
                        birthDate = birthDate,
                        gender = gender,
                        searchMode = searchMode,
                        intentMode = intentMode,
                        acceptedRules = acceptedRules,
                        isLoading = isLoading,
                        scope = scope,
                        dataStore = dataStore,
                        context = context,
                        onAuthSuccess = onAuthenticated
                    )
                }
            )
        }
    }
}

@Composable
private fun BrandHero(isLogin: Boolean) {
    // Starts hidden and flips to visible in a one-shot effect, so AnimatedVisibility plays its
    // enter transition. If this started true the hero would appear without animating.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }

    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(ShyMotion.HeroMillis)) + slideInVertically(animationSpec = tween(ShyMotion.HeroMillis)) { it / 12 }
    ) {
        SignalPane(
            modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
            tone = SignalPaneTone.Ink,
            contentPadding = PaddingValues(0.dp),
            content = { with(BrandHeroContent(isLogin = isLogin)) { BrandHeroContent() } }
        )
    }
}

/**
 * A translucent warm-white pill with a thin border, made to sit on a dark background.
 */
@Composable
private fun HeroPill(text: String) {
    Surface(
        shape = CircleShape,
        color = ShyColors.warmWhite.copy(alpha = 0.16f),
        border = BorderStroke(1.dp, ShyColors.warmWhite.copy(alpha = 0.18f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = ShyColors.warmWhite,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * A two-state toggle button. Only its shape, gradient, border and text color depend on selected,
 * and the caller decides what a click changes.
 */
@Composable
internal fun ModeButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The four radii are topStart, topEnd, bottomEnd and bottomStart. A selected button gets a
    // sharper 9dp bottom-start corner instead of 18dp.
    val shape = RoundedCornerShape(22.dp, 22.dp, 22.dp, if (selected) 9.dp else 18.dp)
    val background = if (selected) {
        Brush.horizontalGradient(
            listOf(ShyColors.nightElevated, ShyColors.night, ShyColors.deepIris)
        )
    } else {
        Brush.verticalGradient(listOf(ShyColors.warmWhite.copy(alpha = 0.92f), ShyColors.pearl.copy(alpha = 0.78f)))
    }
    // clip comes before background and clickable, so the gradient and the press ripple follow the
    // rounded shape. The border is drawn with the same shape.
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(shape)
            .background(background)
            .border(
                1.dp,
                if (selected) ShyColors.warmWhite.copy(alpha = 0.08f) else ShyColors.pearlLine,
                shape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) ShyColors.warmWhite else ShyColors.inkMuted,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun RegistrationProgress(currentStep: Int) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ShySpacing.xs),
        verticalAlignment = Alignment.Top
    ) {
        // Three equal-width segments. Every segment whose index is at most currentStep is colored,
        // so step 1 fills two. Any value of 2 or more fills all three, and a negative value fills
        // none.
        repeat(3) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(
                        if (index <= currentStep) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape
                    )
            )
        }
    }
}

/**
 * Renders a radio-style list. Each pair is (stored value, shown label), and a tap reports the
 * stored value, not the label.
 */
@Composable
internal fun ChoiceField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onValueChange: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(ShySpacing.xs)) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        options.forEach { (option, optionLabel) ->
            val selected = option == value
            Surface(
                onClick = { onValueChange(option) },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
            ) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.padding(horizontal = ShySpacing.md, vertical = ShySpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(ShySpacing.sm)
                ) {
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .background(
                                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (selected) {
                            // The inner dot is the only visual mark of selection besides the
                            // colors.
                            Box(Modifier.size(7.dp).background(ShyColors.warmWhite, CircleShape))
                        }
                    }
                    Text(text = optionLabel, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

/**
 * Must be called from a composable because it reads MaterialTheme's color scheme. The borders and
 * containers use translucent warm-white and pearl tones meant for the light Pearl pane.
 */
@Composable
internal fun lightTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    focusedLabelColor = MaterialTheme.colorScheme.primary,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    cursorColor = MaterialTheme.colorScheme.primary,
    focusedBorderColor = ShyColors.signalViolet.copy(alpha = 0.58f),
    unfocusedBorderColor = ShyColors.pearlLine,
    focusedContainerColor = ShyColors.warmWhite.copy(alpha = 0.72f),
    unfocusedContainerColor = ShyColors.warmWhite.copy(alpha = 0.54f),
    disabledContainerColor = ShyColors.pearlMuted.copy(alpha = 0.5f)
)

// Accepts DDMMYYYY, YYYY-MM-DD or DD.MM.YYYY; returns ISO date only for users aged 18+.
fun normalizeBirthDate(input: String, today: LocalDate = LocalDate.now()): String? {
    // Surrounding spaces are ignored, but the patterns are anchored, so any other extra character
    // makes the input fail every format.
    val trimmed = input.trim()
    // LocalDate.of and LocalDate.parse throw on impossible values such as day 31 of February or
    // month 13. runCatching turns that into null instead of crashing.
    val date = runCatching {
        when {
            trimmed.matches(Regex("^\\d{8}$")) -> {
                // In the 8-digit form, characters 0–1 are the day, 2–3 the month and 4–7 the year.
                LocalDate.of(trimmed.substring(4, 8).toInt(), trimmed.substring(2, 4).toInt(), trimmed.substring(0, 2).toInt())
            }
            trimmed.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) -> LocalDate.parse(trimmed)
            trimmed.matches(Regex("^\\d{2}\\.\\d{2}\\.\\d{4}$")) -> {
                // In the dotted form the dots sit at indexes 2 and 5, so the day, month and year
                // substrings skip them.
                LocalDate.of(trimmed.substring(6, 10).toInt(), trimmed.substring(3, 5).toInt(), trimmed.substring(0, 2).toInt())
            }
            else -> return null
        }
    }.getOrNull() ?: return null

    // Dates after today are refused first. Period.between then counts whole years, so someone born
    // exactly 18 years before today passes, and one day later gives 17 years and null.
    return if (!date.isAfter(today) && Period.between(date, today).years >= 18) {
        // LocalDate.toString yields the ISO yyyy-MM-dd form whichever input format was used.
        date.toString()
    } else {
        null
    }
}

/**
 * A null message becomes empty. The checks run top to bottom and the first match wins, so a text
 * containing both "HTTP 429" and "SSL" gets the too-many-attempts wording. Text that matches
 * nothing is returned unchanged.
 */
internal fun humanReadableAuthError(message: String?): String {
    val text = message.orEmpty()
    return when {
        text.contains("Invalid email or password", ignoreCase = true) -> "Неверный email или пароль"
        text.contains("Email already registered", ignoreCase = true) -> "Этот email уже зарегистрирован"
        text.contains("only for users 18+", ignoreCase = true) -> "Сейчас регистрация доступна только пользователям 18+"
        text.contains("Required agreements", ignoreCase = true) -> "Нужно принять правила и соглашения"
        // Matches a Russian fragment of a server message about closed testing and reports it as a
        // wrong tester code.
        text.contains("закрытого тестирования", ignoreCase = true) -> "Неверный код участника тестирования"
        text.contains("Email delivery is not configured", ignoreCase = true) -> "Почтовая отправка пока готовится. Действующий вход продолжает работать"
        // The second check has no ignoreCase, so the upper-case code token matches only in exactly
        // that case.
        text.contains("Email verification required", ignoreCase = true) || text.contains("EMAIL_VERIFICATION_REQUIRED") -> "Подтвердите email по одноразовой ссылке из письма"
        text.contains("Слишком много", ignoreCase = true) || text.contains("HTTP 429", ignoreCase = true) -> "Слишком много попыток. Подождите несколько минут"
        text.contains("HTTP 503", ignoreCase = true) -> "Регистрация временно закрыта владельцем теста"
        text.contains("timeout", ignoreCase = true) -> "Сервер долго не отвечает. Проверьте интернет"
        text.contains("failed to connect", ignoreCase = true) -> "Не удалось подключиться к серверу. Проверьте интернет, VPN или попробуйте мобильную сеть"
        text.contains("connect timed out", ignoreCase = true) -> "Не удалось подключиться к серверу. Проверьте интернет, VPN или попробуйте мобильную сеть"
        text.contains("port 443", ignoreCase = true) -> "Не удалось подключиться к серверу. Проверьте интернет, VPN или попробуйте мобильную сеть"
        text.contains("Unable to resolve host", ignoreCase = true) -> "Нет подключения к интернету или домен недоступен"
        // Any case of "ssl" anywhere in the text matches, including inside a longer word.
        text.contains("SSL", ignoreCase = true) -> "Не удалось проверить защищенное соединение. Проверьте дату, время и сеть на телефоне"
        text.contains("HTTP 422", ignoreCase = true) -> "Проверьте email, пароль, дату рождения и никнейм"
        // Only reached when no phrase matched. An empty or whitespace-only message gets a generic
        // request-failed wording instead of being shown blank.
        text.isBlank() -> "Не удалось выполнить запрос"
        else -> text
    }
}
