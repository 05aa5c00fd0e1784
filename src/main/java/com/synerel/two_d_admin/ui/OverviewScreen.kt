/*
 * Composes the break screen for the date and sales time selected in AppState. It loads per-number
 * ledger totals and the amounts already submitted to brokers, splits them with splitByBreak, and
 * passes both tables to OverviewScreenContent and the left table to OverviewTotalsContent. The
 * break amount is read from SellerPrefs for that date and time and written back after typing
 * pauses. The content asks for the broker tab by setting appState.currentScreen to 3, and an
 * effect here resets it and navigates.
 */
package com.synerel.two_d_admin.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The break screen: the selected date and sales time's ledger totals less what was already
 * submitted to brokers, split by the break amount of that date and time (splitByBreak). The left
 * table is kept, the right table is submitted to a broker.
 */
@Composable
fun OverviewScreen(appState: AppState, onNavigateBroker: () -> Unit) {
    val context = LocalContext.current
    val date = appState.currentDateString
    val time = appState.currentTime
    val refreshVersion = remember { mutableStateOf(0) }
    val showBrokerPicker = remember { mutableStateOf(false) }
    val shouldNavigateToBroker = remember { mutableStateOf<String?>(null) }
    val winningNumber = remember { mutableStateOf("") }
    var isFtValue by remember { mutableStateOf(false) }

    // The break amount saved for this date and time; typing is applied after a short pause.
    var breakAmount by remember(date, time) { mutableStateOf(SellerPrefs.getBreakAmount1ForDateTime(context, date, time)) }
    // A saved amount of 0 shows as an empty field instead of "0".
    var breakText by remember(date, time) { mutableStateOf(if (breakAmount > 0) breakAmount.toString() else "") }
    // Each change of breakText restarts this effect and cancels a pending delay, so only text left
    // unchanged for 500 ms is saved. Typing "1", "10", "100" quickly saves 100, and empty text
    // saves 0.
    LaunchedEffect(breakText) {
        val typed = breakText.toIntOrNull() ?: 0
        // Skips the save when the text already matches the stored amount, for example right after
        // the screen opens.
        if (typed == breakAmount) return@LaunchedEffect
        appState.isBreakSLoader = true
        delay(500)
        SellerPrefs.setBreakAmount1ForDateTime(context, date, time, typed)
        breakAmount = typed
        appState.isBreakSLoader = false
    }

    // Per-number totals as the ledger loads them; reloaded when the screen is shown again.
    var totals by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    // Reruns when refreshKey, date or time changes; loadPayoutData also refills appState.allLists.
    LaunchedEffect(appState.refreshKey, date, time) {
        totals = withContext(Dispatchers.IO) { appState.loadPayoutData() }
    }
    // refreshVersion is handed to the content below, and any change to it rereads the submitted
    // totals. Note the argument order: time first, then date.
    val submitted = remember(appState.refreshKey, refreshVersion.value, date, time) {
        BrokerStore.getSubmittedTotals(time, date)
    }
    // Example with break 100: totals 12→300 and 50 already submitted leave 250, so the left table
    // keeps 12→100 and the right table gets 12→150.
    val (leftTableData, rightTableData) = remember(totals, submitted, breakAmount) {
        splitByBreak(totals, submitted, breakAmount)
    }

    // The content asks for the broker tab by setting currentScreen to 3.
    LaunchedEffect(appState.currentScreen) {
        // Setting currentScreen back to 0 lets a later request of 3 change the key again and run
        // this effect once more.
        if (appState.currentScreen == 3) {
            appState.currentScreen = 0
            onNavigateBroker()
        }
    }

    // Falls back to the raw time id when no sales time has that id.
    val timeName = remember(time) { SalesTimeStore.getSalesTimes(context).find { it.id == time }?.name ?: time }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Text("ဘရိတ်  $date  $timeName", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Non-digits are dropped as they are typed, so pasting "1,000" gives "1000".
            OutlinedTextField(
                value = breakText,
                onValueChange = { breakText = it.filter(Char::isDigit) },
                label = { Text("ဘရိတ် ပမာဏ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // isFtValue lives only in this screen and is passed to the content.
            Checkbox(checked = isFtValue, onCheckedChange = { isFtValue = it })
            Text("36/63")
            // The picker opens only when at least one broker exists; otherwise a toast is shown.
            TextButton(onClick = {
                if (BrokerStore.getBrokers().isNotEmpty()) showBrokerPicker.value = true
                else Toast.makeText(context, "ပွဲစား မရှိသေးပါ", Toast.LENGTH_SHORT).show()
            }) { Text("ပွဲစားရွေး") }
        }
        Box(Modifier.weight(1f)) {
            // isToday compares the selected date string with LocalDate's ISO form (yyyy-MM-dd), so
            // it is true only when the date is stored in that form.
            OverviewScreenContent(
                leftTableData = leftTableData,
                rightTableData = rightTableData,
                isToday = date == LocalDate.now().toString(),
                refreshVersion = refreshVersion,
                showBrokerPicker = showBrokerPicker,
                shouldNavigateToBroker = shouldNavigateToBroker,
                appState = appState,
                isFtValue = isFtValue,
                context = context
            )
        }
        // The totals footer is built from the left (kept) table only.
        OverviewTotalsContent(leftTableData, appState, winningNumber, context)
    }
}
