package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.screenPage
import com.melritix.ui.theme.ShyColors

// Title and text of each guide section, in reading order.
private val guideSections = listOf(
    "Рядом" to "Включите видимость на главном экране. Телефон передаёт временный защищённый код по Bluetooth, а люди поблизости с включённой видимостью появляются в списке.",
    "Подарки" to "Бесплатный подарок показывает интерес. Платный подарок открывает диалог: получатель сам решает, отвечать ли.",
    "Общение" to "Запросы на общение приходят во вкладку «Общение». Примите запрос — и можно писать. Сообщения до 500 символов, без грубых слов.",
    "Встречи и гости" to "Встречи хранят тех, с кем вы пересеклись за сутки. Гости — те, кто открывал вашу анкету.",
    "Границы" to "Любого человека можно заблокировать из диалога или анкеты. Разблокировать — в «Чёрном списке».",
    "Приватность" to "PIN закрывает приложение на этом телефоне. Включить, сменить или отключить его можно в «PIN и приватность».",
)

@Composable
fun GuideScreen(padding: PaddingValues) {
    Column(
        modifier = Modifier.screenPage(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ShyScreenHeader(eyebrow = "Руководство", title = "Как здесь всё устроено")
        guideSections.forEach { (title, text) ->
            SignalPane(Modifier.fillMaxWidth()) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(text, color = ShyColors.inkMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
