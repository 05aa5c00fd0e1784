/*
 * Draws one payout list row, with the number and the amount in two equal-width, centered columns.
 * When the row's number matches the current winning number, it gets a gold background, a trophy
 * prefix and dark red bold text. The row looks up its pair by index in items, so the index must be
 * within the list's bounds.
 */
package com.synerel.two_d_admin.ledger

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed because animateItemPlacement is an experimental foundation API. It animates
 * the row when its position in the list changes, for example after a re-sort.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.PayoutRow(
    index: Int,
    items: List<Pair<String, Int>>,
    winningNumber: MutableState<String>
) {
    val (number, amt) = items[index]
    // A blank winning number never matches. Without the isNotBlank check, an entry with number ""
    // would be highlighted while the winning number is also "", since "" == "" is true.
    val isWin       = number == winningNumber.value && winningNumber.value.isNotBlank()
    Row(
        modifier = Modifier

            .animateItemPlacement()
            .fillMaxWidth()
            .background(
                color = if (isWin) Color(0xFFFFD700) else Color.Transparent
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Number column
        Text(
            text = if (isWin) "🏆 $number" else number,
            textAlign = TextAlign.Center,
            color = (if (isWin) Color(0xFF8B0000) else Color.Unspecified),
            fontWeight = (if (isWin) FontWeight.Bold else FontWeight.Normal),
            modifier = Modifier.weight(1f),
            fontSize = 16.sp

        )
        // Amount column
        Text(
            text = "$amt",
            textAlign = TextAlign.Center,
            color= (if (isWin) Color(0xFF8B0000) else Color.Unspecified),
            fontWeight = (if (isWin) FontWeight.Bold else FontWeight.Normal),
            modifier = Modifier.weight(1f),
            fontSize = 16.sp
        )
    }
}
