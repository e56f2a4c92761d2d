/*
 * Draws a profile pane in one of two modes chosen by isSelf. When isSelf is true it shows an
 * editable view: a photo carousel with an image picker, nickname and status fields, the filter
 * block, save and reset actions, and a photo counter. Otherwise it shows a read-only carousel, the
 * profile details and gift actions. Every value is read from the state snapshot, and every edit
 * goes back through ProfileViewModel calls, so the fields only change after the view model updates
 * the state. The caller owns photoIndex, which keeps the carousel position across recompositions.
 */
package com.melritix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.profile.ProfileState
import com.melritix.profile.ProfileViewModel
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.SignalSecondaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize
import com.melritix.ui.theme.ShySpacing

/**
 * Holds everything the pane needs as constructor parameters, so invoke takes no arguments beyond
 * the scope. A new instance built with the same parameters draws the same UI from the current
 * state.
 */
internal class ProfileScreenSignalPaneContent(
    private val isSelf: Boolean,
    private val userId: String?,
    private val onGiftClick: (String) -> Unit,
    private val vm: ProfileViewModel,
    private val state: State<ProfileState>,
    private val photoIndex: MutableState<Int>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val tipsEnabled: Boolean,
    private val showChatHint: MutableState<Boolean>
) {

    /**
     * Reads state.value throughout, so any change to ProfileState recomposes the whole pane.
     */
    @Composable
    internal operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(ShySpacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without gallery photos the avatar alone is shown
            val photos = state.value.photoUrls.ifEmpty { listOfNotNull(state.value.avatarUrl) }
            // Clamps the stored index into the list's range before reading it. With 3 photos and
            // photoIndex 7, it reads index 2. With no photos the range collapses to 0..0, and
            // getOrNull(0) yields null.
            val currentPhoto = photos.getOrNull(photoIndex.value.coerceIn(0, (photos.size - 1).coerceAtLeast(0)))
            // The prompt changes once there is a photo to show.
            if (isSelf) {
                Text(
                    text = if (currentPhoto == null) "Начните с кадра, в котором узнаёте себя" else "Выберите первое ощущение от встречи с вами",
                    color = ShyColors.inkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = ShySpacing.sm)
                )
            }
            // A square, gradient-filled frame with uneven corners. It appears even when there is
            // no photo, so the layout stays the same height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(bottom = 16.dp)
                    .clip(RoundedCornerShape(34.dp, 10.dp, 34.dp, 20.dp))
                    .background(Brush.linearGradient(listOf(ShyColors.softPink, ShyColors.glowViolet))),
                contentAlignment = Alignment.Center
            ) {
                if (currentPhoto != null) {
                    // Clips again with the same shape as the frame, so the cropped image keeps the
                    // frame's corners.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(currentPhoto).crossfade(true).build(),
                        contentDescription = "Аватар",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(34.dp, 10.dp, 34.dp, 20.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // With no photo, the user's own view gets a generic icon and another user's
                    // view gets an initial.
                    if (isSelf) {
                        Icon(
                            Icons.Default.Person, 
                            contentDescription = null, 
                            modifier = Modifier.size(120.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    } else {
                        // Takes the first character of the nickname and falls back to "?" when it
                        // is blank. An empty or " " nickname shows "?", and "anna" shows "A".
                        val initial = state.value.nickname.take(1).uppercase().ifBlank { "?" }
                        Text(
                            text = initial,
                            style = MaterialTheme.typography.displayLarge,
                            fontWeight = FontWeight.Black,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }

                // Navigation and the counter appear only when there is more than one photo to step
                // through.
                if (photos.size > 1) {
                    // Clamps a stale index first, then steps back and wraps around. With 3 photos,
                    // index 0 goes to 2 and a stale 9 goes to 1.
                    IconButton(
                        onClick = {
                            photoIndex.value = photoIndex.value.coerceIn(0, photos.lastIndex).let { if (it <= 0) photos.lastIndex else it - 1 }
                        },
                        modifier = Modifier.align(Alignment.CenterStart)
                    ) {
                        Icon(Icons.Default.ChevronLeft, contentDescription = "Предыдущее")
                    }
                    // Steps forward and wraps around. Any index at or past lastIndex, including a
                    // stale one, goes to 0. With 3 photos, index 1 goes to 2 and index 2 goes to
                    // 0.
                    IconButton(
                        onClick = {
                            photoIndex.value = if (photoIndex.value >= photos.lastIndex) 0 else photoIndex.value + 1
                        },
                        modifier = Modifier.align(Alignment.CenterEnd)
                    ) {
                        Icon(Icons.Default.ChevronRight, contentDescription = "Следующее")
                    }
                    Surface(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                        shape = RoundedCornerShape(999.dp),
                        color = ShyColors.deepViolet.copy(alpha = 0.58f),
                        contentColor = ShyColors.warmWhite
                    ) {
                        // Shows the clamped index as a 1-based position. Index 1 of 3 photos reads
                        // "2 / 3".
                        Text(
                            text = "${photoIndex.value.coerceIn(0, photos.lastIndex) + 1} / ${photos.size}",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                if (isSelf) {
                    // Opens the system image picker for images only. The picked Uri is delivered
                    // to the launcher's result callback, not handled here.
                    IconButton(
                        onClick = {
                            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        modifier = Modifier.align(Alignment.BottomEnd)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "Редактировать")
                    }
                }
            }

            if (!isSelf) {
                // Another user's view shows their profile details and gift actions instead of the
                // edit fields.
                NearbyProfileInfo(state.value)
                Spacer(Modifier.height(14.dp))
                // isLoading is passed so GiftActions can react while a request is in flight.
                GiftActions(
                    isLoading = state.value.isLoading,
                    onSendFreeGift = {
                        userId?.let { vm.sendFreeGift(it) }
                        if (tipsEnabled) showChatHint.value = true
                    },
                    onSendPaidGift = remember(userId, onGiftClick) { { userId?.let(onGiftClick) } }
                )
                Text(
                    text = "Бесплатный подарок показывает интерес. Чтобы написать, откройте чат платным подарком.",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = ShyColors.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The notice chip appears only while giftNotice is non-null, and its label is
                // built from that notice.
                state.value.giftNotice
                    ?.let {
                    Spacer(Modifier.height(10.dp))
                    AssistChip(
                        onClick = giftNoticeClick(vm),
                        label = { giftNoticeLabel(it) },
                        leadingIcon = { giftIcon() }
                    )
                }
            }

            if (isSelf) {
                // The field shows editingNickname, not the saved nickname, so typing only changes
                // the edit copy held in the view model.
                OutlinedTextField(
                    value = state.value.editingNickname,
                    onValueChange = { vm.updateEditingNickname(it) },
                    label = { nicknameLabel() },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                
                // Works like the nickname field, but on the status edit copy.
                OutlinedTextField(
                    value = state.value.editingStatus,
                    onValueChange = { vm.updateEditingStatus(it) },
                    label = { statusLabel() },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // The hint text switches as soon as the edited status has any non-blank text.
                Text(
                    text = if (state.value.editingStatus.isBlank()) {
                        "Не резюме — одна живая фраза, по которой вас почувствуют."
                    } else {
                        "Эта фраза станет вашей интонацией рядом."
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = ShyColors.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.height(16.dp))

                // Gets both the saved and the edited modes, so the block can show the current
                // value next to the pending choice. Changes go through the view-model callbacks.
                FilterBlock(
                    editable = true,
                    searchMode = state.value.searchMode,
                    intentMode = state.value.intentMode,
                    editingSearchMode = state.value.editingSearchMode,
                    editingIntentMode = state.value.editingIntentMode,
                    onSearchModeChange = searchModeChanged(vm),
                    onIntentModeChange = intentModeChanged(vm)
                )
            }

            if (isSelf) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Disabled while isLoading is true, so a save cannot be started twice. The
                    // label shows progress in the meantime.
                    SignalPrimaryAction(
                        text = if (state.value.isLoading) "Сохраняем…" else "Сохранить",
                        onClick = vm::saveProfile,
                        enabled = !state.value.isLoading,
                        modifier = Modifier.weight(1f).height(ShySize.compactButtonHeight)
                    )
                    // Calls cancelEditing on the view model, which resets the edit copies.
                    SignalSecondaryAction(
                        text = "Сброс",
                        onClick = vm::cancelEditing,
                        modifier = Modifier.weight(1f).height(ShySize.compactButtonHeight)
                    )
                }
            }
            
            if (isSelf) {
                // Counts the same list the carousel uses, so with no gallery photos but an avatar,
                // this reads "Фото 1/5". The shown count is capped at 5.
                Text(
                    "Фото ${photos.size.coerceAtMost(5)}/5", 
                    style = MaterialTheme.typography.bodySmall, 
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 10.dp)
                )
                // Disabled once the list holds 5 or more entries, matching the cap in the counter
                // above. Otherwise it opens the same image picker as the edit icon.
                SignalSecondaryAction(
                    text = if (photos.size < 5) "Добавить фото" else "Лимит 5 фото",
                    onClick = {
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = photos.size < 5,
                    icon = Icons.Default.AddAPhoto,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                )
            }
        }
    }
}
