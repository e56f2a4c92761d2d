/*
 * Draws a centred notification moment inside a column: a live signal mark, a small label, a
 * headline chosen by notification type, the notification's own text, and two full-width actions.
 * The class only stores the notification and two callbacks. Calling it as an invoke operator on a
 * ColumnScope builds the UI. The primary action runs onOpen and the secondary action runs
 * onDismiss. The class never calls either callback itself, so closing or navigating is left to
 * whoever supplies them.
 */
package com.melritix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melritix.data.AppNotification
import com.melritix.ui.components.SignalMark
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.SignalSecondaryAction
import com.melritix.ui.theme.ShyColors

internal class ResponseJoyMomentContent(
    private val notification: AppNotification,
    private val onOpen: () -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SignalMark(modifier = Modifier.size(82.dp), live = true)
                    Text(
                        "ОТВЕТ ПРИШЁЛ",
                        modifier = Modifier.padding(top = 18.dp),
                        color = ShyColors.pulsePeach,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Only a type exactly equal to "request" gets the first headline; every other
                    // value, including unknown or empty types, gets the second one.
                    Text(
                        if (notification.type == "request") "Кто-то сделал шаг к вам" else "Вам ответили",
                        modifier = Modifier.padding(top = 8.dp),
                        color = ShyColors.warmWhite,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                    // The body text is warmWhite at 68% alpha, which keeps it below the headline
                    // in emphasis; its 22dp bottom padding is what separates the text block from
                    // the actions.
                    Text(
                        notification.text,
                        modifier = Modifier.padding(top = 10.dp, bottom = 22.dp),
                        color = ShyColors.warmWhite.copy(alpha = .68f),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    SignalPrimaryAction(
                        text = "Открыть этот момент",
                        onClick = onOpen,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The padding comes after fillMaxWidth, so the button keeps full width and a
                    // 10dp gap opens under the primary action.
                    SignalSecondaryAction(
                        text = "Сохранить на потом",
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp)
                    )
                }
            }
}
