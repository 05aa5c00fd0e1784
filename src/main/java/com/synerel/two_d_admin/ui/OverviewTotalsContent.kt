/*
 * Shows the admin's totals footer: it sums the stakes in leftTableData, takes commission at the
 * settings rate, subtracts the payout owed on the winning number's stake, and shows the result as
 * a profit or loss row. The figures are recomputed on every recomposition from the list,
 * appState.settings and winningNumber, so a change to winningNumber updates the result. Two
 * buttons below the figures hand the same inputs to LeftTableAction and WinningAction.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.synerel.two_d_admin.ledger.AppState
import kotlin.math.abs

@Composable
fun OverviewTotalsContent(leftTableData: List<Pair<String, Int>>, appState: AppState, winningNumber: MutableState<String>, context: Context) {
    Column {
        // Each pair is a number and its stake, and only the stake is summed; an empty list gives 0
        // everywhere below.
        val totalAmount = leftTableData.sumOf { it.second }
        val commissionRate = appState.settings.commissionRate
        // The rate is a percentage, so a total of 1000 at rate 10 gives 100 commission and 900
        // after commission.
        val commissionAmount = (totalAmount * commissionRate / 100)
        val afterCommission = totalAmount - commissionAmount

        // Stake placed on the winning number, or 0 when no winning number is set
        val winningStakeAmount = if (winningNumber.value.isNotBlank()) {
            // find returns the first pair whose number equals the winning number, so a duplicate
            // entry's stake is ignored; an unmatched number gives 0.
            leftTableData.find { it.first == winningNumber.value }?.second ?: 0
        } else {
            0
        }
        // toInt truncates any fraction, so a stake of 10 at rate 80 pays 800.
        val payoutAmount = (winningStakeAmount * appState.settings.compensationRate).toInt()
        // Continuing the example, 900 minus 800 gives a profit of 100; without a winning number
        // the payout is 0 and the result equals afterCommission.
        val profitLoss = afterCommission - payoutAmount

        // Determine if it's profit or loss for display
        val (profitLossText, profitLossColor) = if (profitLoss >= 0) {
            "အမြတ်" to Color(0xFF2E7D32)
        } else {
            "အရှုံး" to Color(0xFFD32F2F)
        }

        // Totals
        FooterRow("စုစုပေါင်း", "$totalAmount")
        FooterRow("ကော်နုတ်ပီး", "$afterCommission")

        // Display profit/loss
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Black)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = profitLossText,
                color = profitLossColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Only the magnitude is shown because the sign is carried by the label and colour
            // chosen above.
            Text(
                text = "${abs(profitLoss)}",
                color = profitLossColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        // Buttons after the total section
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // LeftTableAction is called during composition and its return value serves as the
                // click handler.
                Button(
                    onClick = LeftTableAction(leftTableData, context),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text("ပစ်လွှင့်မည်")
                }
                // WinningAction also receives winningNumber, so the handler it returns can read or
                // set the state that drives the payout above.
                Button(
                    onClick = WinningAction(leftTableData, context, appState, winningNumber),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26A69A)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text("တွက်ချက်မည်")
                }
            }
        }
    }
}
