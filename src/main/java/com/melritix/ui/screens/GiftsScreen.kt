/*
 * Builds the gift-picking screen: a grid of gift cards filtered by category chips, a bottom sheet
 * that checks one gift against the user's Shy balance, and a full-screen animation after a
 * successful send. GiftsScreen owns all the mutable state: the chosen category, the gift awaiting
 * confirmation, the sending flag, the error text and the gift being celebrated. The smaller
 * composables receive only values and callbacks. Control runs from a card tap, which sets the
 * pending gift, to the sheet, then either to onTopUp or to dataStore.sendGift in a coroutine, then
 * to an optional celebration and finally onGiftSent. Icons, emoji and category labels come from
 * plain when-mappings on the lowercased title and the category.
 */
package com.melritix.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.melritix.R
import com.melritix.data.GiftCatalog
import com.melritix.data.LocalDataStore
import com.melritix.domain.GiftCategory
import com.melritix.domain.GiftItem
import com.melritix.ui.components.SignalCompactAction
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShyMotion
import com.melritix.ui.theme.ShySize
import com.melritix.ui.theme.ShySpacing
import com.melritix.ui.theme.rememberShyMotionEnabled

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws the whole screen inside the caller's padding. recipientUserId goes unchanged to
 * dataStore.sendGift, and onGiftSent runs only after a successful send. The opt-in is needed
 * because ModalBottomSheet is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GiftsScreen(
    padding: PaddingValues,
    recipientUserId: String,
    dataStore: LocalDataStore,
    onGiftSent: () -> Unit = {},
    onBack: () -> Unit = {},
    onTopUp: () -> Unit = {}
) {
    // The send coroutine runs in this scope, so Compose cancels it if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // This is read during composition and captured by the send coroutine; it alone decides whether
    // a successful send shows the celebration dialog.
    val motionEnabled = rememberShyMotionEnabled()
    // A null value means no filter, which drives both the "Все" chip and the full-list sort order
    // below.
    var selected by remember { mutableStateOf<GiftCategory?>(null) }
    // This is true from the start of a send until its result is handled, including the celebration
    // delay. While it is true, every card action and both sheet buttons are disabled.
    var sending by remember { mutableStateOf(false) }
    // This holds the last send failure message. It is cleared when the next send starts and is
    // shown as a full-width grid row.
    var error by remember { mutableStateOf<String?>(null) }
    // While this is non-null, the confirmation sheet for that gift is shown; setting it to null
    // closes the sheet.
    var confirmGift by remember { mutableStateOf<GiftItem?>(null) }
    // While this is non-null, GiftCelebrationDialog is drawn over the grid.
    var celebrationGift by remember { mutableStateOf<GiftItem?>(null) }
    // collectAsState recomposes on every balance change, so the header, the sheet text and the
    // sheet's button choice all follow the stored value live.
    val balance by dataStore.balance.collectAsState()
    // Only these three categories get chips. Gifts in any other category appear only in the
    // unfiltered list.
    val categories = listOf(GiftCategory.ATTENTION, GiftCategory.ROMANTIC, GiftCategory.PREMIUM)
    // Top gifts (650 Shy and up) come first; in the full or premium list the rest are ordered by price, highest first.
    val gifts = GiftCatalog.gifts
        .filter { selected == null || it.category == selected }
        .sortedWith(
            compareByDescending<GiftItem> { it.priceShy >= 650 }.thenByDescending {
                // Example with prices 900, 700, 300 and 100 in the full list: 900 and 700 lead as
                // top gifts, then 300 and 100 follow. In ROMANTIC every secondary key is 0, and
                // because sortedWith is stable, catalog order is kept within each group.
                if (selected == null || selected == GiftCategory.PREMIUM) it.priceShy else 0
            }
        )

    // The sheet exists only while a gift is pending, and the gift captured here is the one sent.
    confirmGift?.let { gift ->
        // Free gifts are sent with a required price of 0, whatever priceShy holds, so only a paid
        // gift's price is held against the balance.
        val requiredPrice = if (gift.isPaid) gift.priceShy else 0
        // Swiping or tapping outside closes the sheet except while a send is running.
        ModalBottomSheet(onDismissRequest = { if (!sending) confirmGift = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ShySize.screenHorizontalPadding)
                    .padding(bottom = ShySpacing.xl),
                verticalArrangement = Arrangement.spacedBy(ShySpacing.md)
            ) {
                Text("Отправить «${gift.title}»?", style = MaterialTheme.typography.headlineSmall)
                Text(
                    text = "Подарок покажет вашу симпатию и откроет возможность начать общение. Получатель сам решит, отвечать ли.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // This shows the icon, emoji, title, category and price in the same form used
                // elsewhere through GiftSheetPreview.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    GiftSheetPreview(gift)
                }
                // Example: with a balance of 400 and a paid 650 Shy gift, the line turns the error
                // colour. A free gift needs 0, so even a balance of 0 keeps the normal colour.
                Text(
                    text = "Ваши возможности: $balance Shy",
                    color = if (balance >= requiredPrice) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // The label and the action are chosen by the same balance < requiredPrice test, so
                // the button never says "send" while the balance is too low.
                SignalPrimaryAction(
                    text = if (balance < requiredPrice) "Открыть возможности" else "Отправить подарок",
                    onClick = {
                        if (balance < requiredPrice) {
                            // The pending gift is cleared before onTopUp, so the sheet is already
                            // gone when the top-up flow takes over.
                            confirmGift = null
                            onTopUp()
                        } else {
                            // The sheet closes before the coroutine starts. Progress and errors
                            // then show on the grid through sending and error, not inside the
                            // sheet.
                            confirmGift = null
                            scope.launch {
                                sending = true
                                // This removes the previous failure text so an old error doesn't
                                // stay visible during a new attempt.
                                error = null
                                // requiredPrice is passed instead of priceShy, so a free gift is
                                // always sent with a price of 0.
                                dataStore.sendGift(recipientUserId, gift.title, requiredPrice)
                                    .onSuccess {
                                        // onSuccess on a Result is inline, so delay can suspend
                                        // here inside the launched coroutine. The dialog stays up
                                        // for GiftMomentMillis and is then removed.
                                        if (motionEnabled) {
                                            celebrationGift = gift
                                            delay(ShyMotion.GiftMomentMillis)
                                            celebrationGift = null
                                        }
                                        // With motion off this runs right after success; with
                                        // motion on it runs only after the celebration ends.
                                        onGiftSent()
                                    }
                                    .onFailure { error = it.message ?: "Не удалось отправить подарок" }
                                // This runs after either branch, so on success the cards are only
                                // re-enabled after the celebration delay and onGiftSent.
                                sending = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(ShySize.buttonHeight),
                    enabled = !sending
                )
                // This only drops the pending gift; nothing is sent and the balance is not
                // touched.
                TextButton(
                    onClick = { confirmGift = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending
                ) {
                    Text("Пока не отправлять")
                }
            }
        }
    }

    // It is drawn before the grid in code, but the dialog opens in its own window, so it covers
    // the screen.
    celebrationGift?.let { gift -> GiftCelebrationDialog(gift = gift) }

    // Adaptive columns fit as many cells of at least 156dp as the width allows. For example, 340dp
    // fits two columns, since three would need at least 468dp plus spacing.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(156.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = ShySize.screenHorizontalPadding),
        contentPadding = PaddingValues(top = ShySpacing.sm, bottom = ShySpacing.xl),
        verticalArrangement = Arrangement.spacedBy(ShySpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ShySpacing.sm)
    ) {
        // The header, error, chips and label rows span maxLineSpan, so they take a full row
        // whatever the column count is.
        item(span = { GridItemSpan(maxLineSpan) }) {
            GiftHeader(onBack = onBack, balance = balance)
        }
        // The error row is present only while an error is set, so the rows below shift down when a
        // send fails.
        error?.let { giftError ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                GiftErrorText(message = giftError)
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            GiftCategoryChips(
                categories = categories,
                selected = selected,
                onSelectedChange = { selected = it }
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            GiftSelectedLabel(selected = selected)
        }
        // Keys must be unique within the list, or the lazy grid fails at runtime. Two gifts with
        // the same category, title and price would break this.
        items(
            items = gifts,
            key = { gift -> "${gift.category}-${gift.title}-${gift.priceShy}" }
        ) { gift ->
            GiftGridCell(
                gift = gift,
                sending = sending,
                onSendRequest = { confirmGift = it },
                scope = scope,
                dataStore = dataStore,
                recipientUserId = recipientUserId,
                onError = { error = it },
                motionEnabled = motionEnabled,
                onGiftSent = onGiftSent,
                onCelebrate = { celebrationGift = it }
            )
        }
    }
}

/**
 * Draws one fixed-height gift card. Its look is chosen by two flags, top gift (650 Shy and up) and
 * paid, and its single action button calls onSend.
 */
@Composable
private fun GiftCatalogCard(gift: GiftItem, isSending: Boolean, onSend: () -> Unit) {
    // This uses the same 650 threshold as the sort in GiftsScreen, so cards sorted to the top are
    // also styled as top gifts.
    val isTopGift = gift.priceShy >= 650
    val isPaid = gift.isPaid
    // Only top gifts and the asset whose name contains "stream_of_hearts" play their Lottie
    // preview; every other card shows a static icon.
    val shouldAnimatePreview = isTopGift || gift.lottieAsset.contains("stream_of_hearts")
    val containerColor = MaterialTheme.colorScheme.surface
    val contentColor = MaterialTheme.colorScheme.onSurface
    val secondaryContentColor = MaterialTheme.colorScheme.onSurfaceVariant
    // A free card's gradient repeats the surface colour twice, which draws a flat background.
    val gradient = Brush.linearGradient(
        if (isTopGift) {
            listOf(ShyColors.deepViolet, ShyColors.signalVioletPressed, ShyColors.deepPeach)
        } else {
            if (isPaid) listOf(ShyColors.signalVioletSoft, ShyColors.warmCoralSoft) else listOf(containerColor, containerColor)
        }
    )
    // The composition is loaded for every card, even one that shows only the icon. Until loading
    // finishes the value is null.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset(gift.lottieAsset))
    // With the library's default single iteration, the preview plays once and then holds its last
    // frame.
    val progress by animateLottieCompositionAsState(composition)
    // clip and border use the same asymmetric shape, so the outline follows the clipped corners.
    val bubbleShape = RoundedCornerShape(
        topStart = 34.dp,
        topEnd = 11.dp,
        bottomEnd = 34.dp,
        bottomStart = 20.dp
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(296.dp)
            .clip(bubbleShape)
            .border(
                border = BorderStroke(
                    1.dp,
                    if (isTopGift) ShyColors.warmCoral else MaterialTheme.colorScheme.outlineVariant
                ),
                shape = bubbleShape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(gradient)
                .padding(ShySpacing.sm),
            verticalArrangement = Arrangement.spacedBy(ShySpacing.xs)
        ) {
            // The badge text and colours follow the same flags as the gradient: "ОСОБЕННЫЙ" for
            // top gifts, "ПОДАРОК" for other paid gifts and "БЕСПЛАТНО" for free ones.
            if (isPaid) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (isTopGift) ShyColors.warmCoralSoft else MaterialTheme.colorScheme.surface,
                    contentColor = ShyColors.ink
                ) {
                    Text(
                        text = if (isTopGift) "ОСОБЕННЫЙ" else "ПОДАРОК",
                        modifier = Modifier.padding(horizontal = ShySpacing.xs, vertical = ShySpacing.xxs),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            } else {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = ShyColors.calmSageMist,
                    contentColor = ShyColors.calmSage
                ) {
                    Text(
                        text = "БЕСПЛАТНО",
                        modifier = Modifier.padding(horizontal = ShySpacing.xs, vertical = ShySpacing.xxs),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Box(
                modifier = Modifier.fillMaxWidth().height(106.dp),
                contentAlignment = Alignment.Center
            ) {
                // An animated card whose composition is still null, or failed to load, falls back
                // to the static icon branch.
                if (shouldAnimatePreview && composition != null) {
                    LottieAnimation(
                        composition = composition,
                        progress = { progress },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // On a top gift's dark gradient the frame is a translucent warm white; on
                    // other cards it is translucent surface with the outline colour.
                    Surface(
                        shape = RoundedCornerShape(32.dp),
                        color = if (isTopGift) ShyColors.warmWhite.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.78f),
                        border = BorderStroke(1.dp, if (isTopGift) ShyColors.warmWhite.copy(alpha = 0.34f) else MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        Box(modifier = Modifier.size(82.dp), contentAlignment = Alignment.Center) {
                            // The icon is chosen by giftIconRes from keywords in the title.
                            Image(
                                painter = painterResource(giftIconRes(gift)),
                                contentDescription = gift.title,
                                modifier = Modifier.size(60.dp)
                            )
                        }
                    }
                }
            }
            // Titles are limited to two lines and the emotion line to one, with ellipsis, so long
            // text can't push the button out of the 296dp card.
            Text(
                gift.title,
                color = if (isTopGift) ShyColors.warmWhite else contentColor,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = giftEmotionLine(gift, isTopGift),
                color = if (isTopGift) ShyColors.warmWhite.copy(alpha = 0.78f) else secondaryContentColor,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The weighted spacer takes all height left in the column, which keeps the action
            // button at the bottom of the card.
            Spacer(Modifier.weight(1f))
            if (gift.isPaid) {
                // Paid gifts get a primary button showing the price, and free gifts a secondary
                // "Помахать" button. Both are disabled while isSending is true.
                SignalCompactAction(
                    text = "${gift.priceShy} Shy",
                    onClick = onSend,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    enabled = !isSending,
                    primary = true
                )
            } else {
                SignalCompactAction(
                    text = "Помахать",
                    onClick = onSend,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    enabled = !isSending,
                    primary = false
                )
            }
        }
    }
}

/**
 * Branch order matters: the top-gift test runs first, then the free test, so a free ROMANTIC gift
 * gets the free line and a 650 Shy PREMIUM gift gets the top-gift line.
 */
private fun giftEmotionLine(gift: GiftItem, isTop: Boolean): String = when {
    isTop -> "Маленькая сцена, которую запомнят"
    !gift.isPaid -> "Тёплое «я вас заметил(а)»"
    gift.category == GiftCategory.ROMANTIC -> "Нежный шаг навстречу"
    gift.category == GiftCategory.PREMIUM -> "Смелый жест без давления"
    else -> "Повод улыбнуться и ответить"
}

/**
 * A full-screen, non-dismissable overlay that plays the gift's Lottie animation once. GiftsScreen
 * removes it by setting celebrationGift back to null after its delay.
 */
@Composable
private fun GiftCelebrationDialog(gift: GiftItem) {
    val composition = rememberLottieComposition(LottieCompositionSpec.Asset(gift.lottieAsset))
    // iterations = 1 makes the animation play a single time for each celebration.
    val progress = animateLottieCompositionAsState(composition = composition.value, iterations = 1)
    // Starting hidden and switching to visible after the first composition makes
    // AnimatedVisibility run its enter transition; content that starts visible would appear with
    // no transition.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    // Back press and outside taps are both disabled and onDismissRequest does nothing, so only
    // GiftsScreen's state can close the dialog. usePlatformDefaultWidth = false lets the dimmed
    // backdrop fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ShyColors.night.copy(alpha = 0.78f))
                .padding(ShySize.screenHorizontalPadding),
            contentAlignment = Alignment.Center
        ) {
            AnimatedVisibility(
                visible = visible,
                enter = fadeIn() + scaleIn(
                    initialScale = 0.88f,
                    animationSpec = spring(
                        dampingRatio = ShyMotion.SettleDamping,
                        stiffness = ShyMotion.SettleStiffness
                    )
                )
            ) {
                // The State objects are passed along rather than their values, so the content
                // reads progress as the animation advances.
                GiftCelebrationAnimatedContent(gift = gift, progressState = progress, compositionResult = composition)
            }
        }
    }
}

/**
 * Maps a gift to its drawable by the first keyword found in the lowercased title, falling back to
 * the category. GiftCatalogCard and GiftSheetPreview both call it.
 */
internal fun giftIconRes(gift: GiftItem): Int {
    val title = gift.title.lowercase()
    // The first matching branch wins, so order decides ties. For "Чашка кофе", none of the earlier
    // keys match and "кофе" gives gift_coffee. A title containing both "роз" and "серд" would get
    // the flower, not the heart.
    return when {
        "привет" in title -> R.drawable.gift_hi
        "улыб" in title || "смайл" in title -> R.drawable.gift_smile
        "подмиг" in title -> R.drawable.gift_wink
        "цвет" in title || "роз" in title -> R.drawable.gift_flower
        "луч" in title -> R.drawable.gift_sunbeam
        "апплод" in title -> R.drawable.gift_applause
        "звезд" in title || "сигнал звезды" in title -> R.drawable.gift_star
        "кофе" in title -> R.drawable.gift_coffee
        "облако" in title -> R.drawable.gift_cloud
        "серд" in title || "люб" in title -> R.drawable.gift_heart
        "слад" in title -> R.drawable.gift_candy
        "огон" in title || "искр" in title || "пыла" in title -> R.drawable.gift_fire
        "объят" in title -> R.drawable.gift_hug
        "музык" in title || "бит" in title -> R.drawable.gift_music
        "сия" in title || "свет" in title -> R.drawable.gift_glow
        "луна" in title -> R.drawable.gift_moon
        "купид" in title -> R.drawable.gift_cupid
        "фейер" in title -> R.drawable.gift_fireworks
        "встреч" in title || "компас" in title -> R.drawable.gift_compass
        "танец" in title -> R.drawable.gift_dance
        "маг" in title -> R.drawable.gift_magic
        "нежн" in title -> R.drawable.gift_tenderness
        "вселен" in title -> R.drawable.gift_universe
        "судь" in title || "навсегда" in title -> R.drawable.gift_forever
        "корона" in title -> R.drawable.gift_crown
        "бицеп" in title -> R.drawable.gift_flex
        "мяч" in title -> R.drawable.gift_ball
        "данк" in title -> R.drawable.gift_basketball
        "гитар" in title -> R.drawable.gift_guitar
        "код" in title -> R.drawable.gift_code
        "робот" in title -> R.drawable.gift_robot
        "палит" in title -> R.drawable.gift_art
        "книга" in title -> R.drawable.gift_book
        "природ" in title -> R.drawable.gift_nature
        "самол" in title -> R.drawable.gift_plane
        "остров" in title -> R.drawable.gift_island
        "карта" in title -> R.drawable.gift_map
        "пес" in title || "пёс" in title -> R.drawable.gift_dog
        "кош" in title -> R.drawable.gift_cat
        "бабоч" in title -> R.drawable.gift_butterfly
        "хлоп" in title -> R.drawable.gift_clap
        "попкорн" in title -> R.drawable.gift_popcorn
        "проектор" in title -> R.drawable.gift_projector
        else -> when (gift.category) {
            GiftCategory.INTEREST_SPORT -> R.drawable.gift_flex
            GiftCategory.INTEREST_MUSIC -> R.drawable.gift_music
            GiftCategory.INTEREST_TECH -> R.drawable.gift_code
            GiftCategory.INTEREST_ART -> R.drawable.gift_art
            GiftCategory.INTEREST_TRAVEL -> R.drawable.gift_plane
            GiftCategory.INTEREST_ANIMALS -> R.drawable.gift_dog
            GiftCategory.INTEREST_CINEMA -> R.drawable.gift_clap
            GiftCategory.ROMANTIC -> R.drawable.gift_heart
            GiftCategory.PREMIUM -> R.drawable.gift_glow
            else -> R.drawable.gift_default
        }
    }
}

/**
 * This when has no else, so adding a GiftCategory value makes it fail to compile until a label is
 * added.
 */
private fun categoryLabel(cat: GiftCategory): String = when (cat) {
    GiftCategory.ATTENTION -> "Внимание"
    GiftCategory.INTEREST_SPORT -> "Спорт"
    GiftCategory.INTEREST_MUSIC -> "Музыка"
    GiftCategory.INTEREST_TECH -> "Тех"
    GiftCategory.INTEREST_ART -> "Арт"
    GiftCategory.INTEREST_TRAVEL -> "Путешествия"
    GiftCategory.INTEREST_ANIMALS -> "Животные"
    GiftCategory.INTEREST_CINEMA -> "Кино"
    GiftCategory.ROMANTIC -> "Романтика"
    GiftCategory.PREMIUM -> "Премиум"
}

/**
 * Uses the same keywords in the same order as giftIconRes, so a title's emoji and icon describe
 * the same thing. If one list changes, the other should follow.
 */
private fun emojiForTitle(title: String, category: GiftCategory): String {
    val key = title.lowercase()
    return when {
        "привет" in key -> "👋"
        "улыб" in key || "смайл" in key -> "😊"
        "подмиг" in key -> "😉"
        "цвет" in key || "роз" in key -> "🌹"
        "луч" in key -> "☀️"
        "апплод" in key -> "👏"
        "звезд" in key || "сигнал звезды" in key -> "⭐"
        "кофе" in key -> "☕"
        "облако" in key -> "☁️"
        "серд" in key || "люб" in key -> "💖"
        "слад" in key -> "🍬"
        "огон" in key || "искр" in key || "пыла" in key -> "🔥"
        "объят" in key -> "🤗"
        "музык" in key || "бит" in key -> "🎵"
        "сия" in key || "свет" in key -> "✨"
        "луна" in key -> "🌙"
        "купид" in key -> "🏹"
        "фейер" in key -> "🎆"
        "встреч" in key || "компас" in key -> "🧭"
        "танец" in key -> "💃"
        "маг" in key -> "🪄"
        "нежн" in key -> "🫶"
        "вселен" in key -> "🌌"
        "судь" in key || "навсегда" in key -> "♾️"
        "корона" in key -> "👑"
        "бицеп" in key -> "💪"
        "мяч" in key -> "⚽"
        "данк" in key -> "🏀"
        "гитар" in key -> "🎸"
        "код" in key -> "💻"
        "робот" in key -> "🤖"
        "палит" in key -> "🎨"
        "книга" in key -> "📚"
        "природ" in key -> "🌿"
        "самол" in key -> "✈️"
        "остров" in key -> "🏝️"
        "карта" in key -> "🗺️"
        "пес" in key || "пёс" in key -> "🐶"
        "кош" in key -> "🐱"
        "бабоч" in key -> "🦋"
        "хлоп" in key -> "🎬"
        "попкорн" in key -> "🍿"
        "проектор" in key -> "🎥"
        else -> when (category) {
            GiftCategory.INTEREST_SPORT -> "💪"
            GiftCategory.INTEREST_MUSIC -> "🎵"
            GiftCategory.INTEREST_TECH -> "💻"
            GiftCategory.INTEREST_ART -> "🎨"
            GiftCategory.INTEREST_TRAVEL -> "✈️"
            // The category fallbacks match giftIconRes except for animals, where the paw emoji
            // sits next to the dog drawable.
            GiftCategory.INTEREST_ANIMALS -> "🐾"
            GiftCategory.INTEREST_CINEMA -> "🎬"
            GiftCategory.ROMANTIC -> "💖"
            GiftCategory.PREMIUM -> "✨"
            else -> "🎁"
        }
    }
}

/**
 * The balance shown here is the same collected value the sheet checks, so both always agree.
 */
@Composable
private fun GiftHeader(onBack: () -> Unit, balance: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ShySpacing.xs)
    ) {
        TextButton(onClick = onBack) { Text("Назад") }
        Text("Подарки", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        Text("$balance Shy", style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun GiftErrorText(message: String) {
    // This uses the fixed theme error colour rather than the Material colour scheme's error.
    Text(message, color = ShyColors.error, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun GiftCategoryChips(
    categories: List<GiftCategory>,
    selected: GiftCategory?,
    onSelectedChange: (GiftCategory?) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(ShySpacing.xs)
    ) {
        // The "Все" chip sends null, which clears the filter; a selected category chip stays
        // selected when tapped again rather than toggling off.
        FilterChip(selected = selected == null, onClick = { onSelectedChange(null) }, label = { Text("Все") })
        categories.forEach { category ->
            FilterChip(
                selected = selected == category,
                onClick = { onSelectedChange(category) },
                label = { Text(categoryLabel(category)) }
            )
        }
    }
}

@Composable
private fun GiftSelectedLabel(selected: GiftCategory?) {
    // With no category chosen the label reads "Все подарки"; otherwise it shows the category's
    // label.
    Text(
        text = selected?.let { categoryLabel(it) } ?: "Все подарки",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * A tap on any card opens the confirmation sheet; the send itself runs from the sheet.
 */
@Composable
private fun GiftGridCell(
    gift: GiftItem,
    sending: Boolean,
    onSendRequest: (GiftItem) -> Unit,
    scope: CoroutineScope,
    dataStore: LocalDataStore,
    recipientUserId: String,
    onError: (String?) -> Unit,
    motionEnabled: Boolean,
    onGiftSent: () -> Unit,
    onCelebrate: (GiftItem?) -> Unit
) {
    // Only gift, sending and onSendRequest are used. The tap hands the gift to GiftsScreen, which
    // sets confirmGift and opens the sheet.
    GiftCatalogCard(gift = gift, isSending = sending, onSend = { onSendRequest(gift) })
}

@Composable
private fun GiftSheetPreview(gift: GiftItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(ShySpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ShySpacing.sm)
    ) {
        // contentDescription is null because the title is written in text right beside the icon.
        Image(painter = painterResource(giftIconRes(gift)), contentDescription = null, modifier = Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            Text("${emojiForTitle(gift.title, gift.category)} ${gift.title}", style = MaterialTheme.typography.titleMedium)
            Text(categoryLabel(gift.category), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Free gifts show "Бесплатно" instead of their priceShy, which matches the 0 actually sent
        // for them.
        Text(if (gift.isPaid) "${gift.priceShy} Shy" else "Бесплатно", style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Fills the grid with one card per gift; a tap selects the gift for the caller's confirmation.
 */
internal fun buildGiftsGrid(
    gifts: List<GiftItem>,
    onDismiss: () -> Unit,
    progressState: State<Float>,
    showCelebration: MutableState<Boolean>,
    recentGifts: List<GiftItem>,
    selectedGift: MutableState<GiftItem?>,
    isSending: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    coroutineScope: CoroutineScope,
    dataStore: LocalDataStore,
    userId: String,
    enabled: Boolean,
    onSent: () -> Unit,
    quantity: MutableState<Int>,
    gridScope: LazyGridScope
) {
    // The key has the same format as in GiftsScreen. A card is disabled while isSending holds true
    // or when enabled is false, and a tap only writes the gift into selectedGift.
    gridScope.items(gifts, key = { "${it.category}-${it.title}-${it.priceShy}" }) { gift ->
        GiftCatalogCard(gift = gift, isSending = isSending.value || !enabled, onSend = { selectedGift.value = gift })
    }
}
