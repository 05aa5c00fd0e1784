/*
 * A Compose screen that shows one account summary card per user for the date and sales time held
 * in appState. A LaunchedEffect keyed on both values calls AccountDataStore.fetchAccountSummary on
 * the IO dispatcher, passing "0" as the user id, the date as both range ends and 1 as the last
 * argument. A null result shows a spinner, an empty list shows a message, and otherwise a
 * LazyColumn lists AccountCard items built from AccountLine rows. onClose is wired to the back
 * icon.
 */
package com.synerel.two_d_admin.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.colorFor
import com.synerel.two_d_admin.fmtDate
import com.synerel.two_d_admin.formatSigned
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.AccountDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Per-user account summary of the selected date and sales time (all users: user_id 0, is_admin 1). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(appState: AppState, onClose: () -> Unit) {
    val context = LocalContext.current
    val date = appState.currentDateString
    val sessionId = appState.currentTime
    // Null means loading; remember keeps the value across recompositions.
    var rows by remember { mutableStateOf<List<AccountDataStore.AccountSummary>?>(null) }

    // The effect restarts when the date or session changes, and the previous run is cancelled.
    LaunchedEffect(date, sessionId) {
        // Resetting to null brings back the spinner during a new fetch instead of showing the
        // previous rows.
        rows = null
        // The fetch runs on the IO dispatcher, and the result is assigned back in the effect's own
        // context, which triggers recomposition.
        rows = withContext(Dispatchers.IO) {
            AccountDataStore.fetchAccountSummary(context, "0", date, date, sessionId, 1)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("စာရင်းချုပ် ${fmtDate(date)}") },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        val list = rows
        // `list` is a local copy because `rows` is a delegated property, and Kotlin cannot
        // smart-cast it after the null check.
        when {
            list == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            list.isEmpty() -> Text("စာရင်းမရှိပါ", Modifier.padding(padding).padding(16.dp))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One card is drawn per summary, in the order the store returned them.
                items(list) { AccountCard(it) }
            }
        }
    }
}

/**
 * Builds one user's card: a bold name with the commission rate, then the figures. A blank winning
 * number shows as "-", and winningRatio is placed after "x" in the payout label. The last row's
 * label is chosen by sign, so a profitLoss of exactly 0 takes the first label, and
 * colorFor(profitLoss) colours its value.
 */
@Composable
private fun AccountCard(a: AccountDataStore.AccountSummary) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${a.name} (${a.commissionRate}%)", fontWeight = FontWeight.Bold)
            AccountLine("စုစုပေါင်း", formatSigned(a.totalAmount))
            AccountLine("ကော်မရှင်ခ", formatSigned(a.commissionAmount))
            AccountLine("ကော်နုတ်ပီး", formatSigned(a.afterCommission))
            AccountLine("ထွက်ဂဏန်း", a.winningNumber.ifBlank { "-" })
            AccountLine("ထိုးငွေ", formatSigned(a.winningAmount))
            AccountLine("လျော်ငွေ (x${a.winningRatio})", formatSigned(a.winningPayout))
            AccountLine(if (a.profitLoss >= 0) "အမြတ်" else "အရှုံး", formatSigned(a.profitLoss), colorFor(a.profitLoss))
        }
    }
}

/**
 * Places the label at the left and the bold value at the right; Color.Unspecified leaves the value
 * in the text's default colour.
 */
@Composable
private fun AccountLine(label: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}
