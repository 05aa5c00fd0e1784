/*
 * Renders two text buttons in a row. The first copies the payout lines with positive amounts, plus
 * a total line, to the clipboard and shows a toast. The second flips the shared sort flag.
 */
package com.synerel.two_d_admin.ledger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PayoutActions(
    sortByAmount:   MutableState<Boolean>,
    context:        Context,
    filteredData:   List<Pair<String, Int>>,
    totalAmount:    Int
) {
    TextButton(onClick = {
        // Build clipboard content
        val textToCopy = buildString {
            // Entries with zero or negative amounts are left out of the copied text, so ("12", 0)
            // is skipped. Each remaining entry becomes one "number amount" line.
            filteredData.filter { it.second > 0 }.forEach { (number, amt) ->
                append("$number $amt")
                appendLine()
            }
            // A blank line separates the entries from the total line, and the text ends with a
            // line break.
            appendLine()
            append("စုစုပေါင်း = $totalAmount")
            appendLine()
        }

        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("ledger", textToCopy))

        Toast.makeText(context, "ကော်ပီ ယူပီးပါပီ", Toast.LENGTH_SHORT).show()
    }) { Text("💾 ထမင်းဖိုးအလွတ်") }

    // ————— sort toggle —————
    TextButton(onClick = { sortByAmount.value = !sortByAmount.value }) {
        // This button only inverts sortByAmount and does no sorting itself.
        Text(text = "🔽 စရိတ် ")
    }

}
