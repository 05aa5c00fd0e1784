/*
 * Renders one row of a lazy list from a number–amount pair picked by index. The number and the
 * amount sit side by side in equal-width cells. The whole row is highlighted when its number
 * equals winNum.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class OverviewItemRow(private val items: List<Pair<String, Int>>, private val winNum: String) {

    /**
     * Declared as a LazyItemScope extension, so it runs only inside a lazy list item's content.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here instead of drawing an empty row.
        val (number, amount) = items[index]
        // The row matching the winning number is highlighted
        val isWinning = winNum.isNotBlank() && number.isNotBlank() && number == winNum

        // The gold background covers the whole row on a win; other rows stay transparent, with
        // only the gray border separating them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isWinning) Color(0xFFFFD700) else Color.Transparent)
                .border(0.5.dp, Color.Gray),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The number cell gains a trophy prefix, dark red and bold on a win. Its weight(1f),
            // matched by the amount cell, splits the width evenly.
            Text(
                text = if (isWinning) "🏆 $number" else number,
                modifier = Modifier
                    .weight(1f)
                    .padding(8.dp),
                color = if (isWinning) Color(0xFF8B0000) else Color.Unspecified,
                fontWeight = if (isWinning) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
            // The amount is end-aligned and shares the number cell's winning colour and weight.
            Text(
                text = amount.toString(),
                modifier = Modifier
                    .weight(1f)
                    .padding(8.dp),
                color = if (isWinning) Color(0xFF8B0000) else Color.Unspecified,
                fontWeight = if (isWinning) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            )
        }
    }
}
