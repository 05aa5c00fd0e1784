package com.synerel.two_d_admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Column ids of the break tables: number, amount. */
val tcolIdList = listOf("number", "amount")

/** One row of a break table: the column it starts in and its text (the number, also its list key). */
class LvItem(val colId: String, val tText: String) {
    // These fields are mutable and set after construction. The row display reads nText2d and
    // subData, not tText.
    var nText2d = ""
    var breakNumber = ""
    var subData = 0
    var whole = false
    var isLucky = false
}

private val LuckyColor = Color(0xFFFFF59D)

/** A number and amount row; the marker (if any) is shown small after the number. */
@Composable
fun LvRowFromStrings(number: String, amount: String, rowMarker: String?, lucky: Boolean) {
    // The background comes before the border and padding, so the lucky color fills the whole row
    // under its border.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (lucky) LuckyColor else Color.Transparent)
            .border(0.5.dp, Color.Gray)
            .padding(8.dp)
    ) {
        Text(number, Modifier.weight(1f), textAlign = TextAlign.Center)
        // The marker has no weight; it takes only its own width between the number and the amount.
        if (rowMarker != null) Text(rowMarker, fontSize = 10.sp, color = Color.Gray)
        Text(amount, Modifier.weight(1f), textAlign = TextAlign.End)
    }
}

/** A right-table row: its number and amount, highlighted when lucky. */
@Composable
fun LvRowHighlightOnly(row: LvItem) {
    // The amount is shown as a plain integer without separators.
    LvRowFromStrings(number = row.nText2d, amount = row.subData.toString(), rowMarker = null, lucky = row.isLucky)
}

/** A bordered label / value line. */
@Composable
fun FooterRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Color.Black)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(label, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Text(value, Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

@Composable
fun BrokerButtonContent() {
    Text("တင်ကွက် ပို့မည်", color = Color.Black, fontWeight = FontWeight.Bold)
}

@Composable
fun SubmittedListButtonContent() {
    Text("တင်ပြီးစာရင်း", color = Color.Black, fontWeight = FontWeight.Bold)
}

/** Lists the brokers; tapping one calls onPick with its name. */
@Composable
fun BrokerPickerDialog(brokers: List<String>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // There is no confirm button, and a tap on a name calls only onPick. The dialog stays open
    // until the caller stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("ပွဲစား ရွေးပါ") },
        text = {
            Column {
                brokers.forEach { name ->
                    Text(
                        name,
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(name) }
                            .padding(12.dp)
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("မလုပ်တော့ပါ") } }
    )
}
