/*
 * Adds a single lazy-list row that summarizes a gift collection as three side-by-side figures:
 * total count, paid count and total value. The total count is read from the list size, while the
 * paid count and value arrive already computed. Nothing here checks that those two numbers agree
 * with the list, so the caller must keep them consistent.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melritix.data.Gift
import com.melritix.ui.components.SignalPane
import com.melritix.ui.theme.ShyColors

/**
 * As a LazyListScope extension, this can only be called inside a lazy list's content block, and it
 * adds exactly one item with no key.
 */
internal fun LazyListScope.GiftCollectionItem(gifts: List<Gift>, paidCount: Int, totalValue: Int) {
    item {
        // The pane's own padding is set to zero, so the Row's 16.dp padding alone sets the inner
        // inset.
        SignalPane(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights give each column a third of the width, and start, center and end
                // alignment pin each column to its third.
                Column(Modifier.weight(1f)) {
                    Text("Всего подарков", style = MaterialTheme.typography.labelLarge, color = ShyColors.inkMuted)
                    Text("${gifts.size}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Платных", style = MaterialTheme.typography.labelLarge, color = ShyColors.inkMuted)
                    Text("$paidCount", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    Text("Ценность", style = MaterialTheme.typography.labelLarge, color = ShyColors.inkMuted)
                    // The value uses titleLarge rather than headlineSmall and adds a unit suffix,
                    // so 250 shows as "250 Shy".
                    Text("$totalValue Shy", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
