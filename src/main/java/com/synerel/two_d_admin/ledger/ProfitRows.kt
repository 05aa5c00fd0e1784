/*
 * Draws the rows of a profit table inside a lazy list: each (number, amount, profit) triple
 * becomes one centred row with money formatting and a divider below. A loss is coloured red and
 * any other value green. A white back-arrow button is also provided for the estimator's top bar.
 */
package com.synerel.two_d_admin.ledger

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** One row per (number, amount, profit if it wins); a loss shows in red. */
fun LazyListScope.profitRows(rows: List<Triple<String, Int, Int>>) {
    // Each row uses its number as the lazy-list key, so a number may appear at most once in rows;
    // LazyColumn rejects duplicate keys.
    items(rows, key = { it.first }) { (number, amount, profit) ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(number, Modifier.weight(1f), textAlign = TextAlign.Center)
            Text(formatMoney(amount), Modifier.weight(1f), textAlign = TextAlign.Center)
            // Zero counts as a gain here: only a profit below 0 turns red.
            Text(
                formatMoney(profit),
                Modifier.weight(1f),
                color = if (profit < 0) Color(0xFFD32F2F) else Color(0xFF2E7D32),
                textAlign = TextAlign.Center
            )
        }
        // The divider sits inside the item, so every row, including the last, has one under it.
        HorizontalDivider(color = Color.LightGray)
    }
}

@Composable
fun ProfitEstimatorNavigationIcon(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
