package com.synerel.two_d_admin.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.WinningNumberStore

/** Copies the left table as text ("12 500" a line, a blank line, the total), like the ledger's copy. */
internal fun LeftTableAction(leftTableData: List<Pair<String, Int>>, context: Context): () -> Unit = {
    val text = buildString {
        // Each line is "number amount"; the amounts are summed for the total line below, which
        // reads 0 for an empty table.
        leftTableData.forEach { (number, amount) -> appendLine("$number $amount") }
        appendLine()
        append("စုစုပေါင်း = ${leftTableData.sumOf { it.second }}")
    }
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("break", text))
    Toast.makeText(context, "ကော်ပီ ယူပီးပါပီ", Toast.LENGTH_SHORT).show()
}

/**
 * Looks up the winning number of the selected date and sales time (WinningNumberStore reads the
 * backend on this thread, so it runs on its own) and sets it, so the totals show profit or loss.
 */
internal fun WinningAction(
    leftTableData: List<Pair<String, Int>>,
    context: Context,
    appState: AppState,
    winningNumber: MutableState<String>
): () -> Unit = {
    val date = appState.currentDateString
    val time = appState.currentTime
    Thread {
        // Date and time were read before the thread started, so changing the selection meanwhile
        // does not change this lookup.
        val number = WinningNumberStore.getWinningNumber(context, date, time)
        // The state write and the toast run back on the main thread.
        Handler(Looper.getMainLooper()).post {
            winningNumber.value = number
            // A blank result means no winning number is saved yet. Otherwise the toast shows that
            // number's amount in the left table, or 0 when the table lacks it.
            val message = if (number.isBlank()) "ပေါက်ဂဏန်း မရှိသေးပါ"
            else "ပေါက်ဂဏန်း $number : ${leftTableData.find { it.first == number }?.second ?: 0}"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }.start()
}
