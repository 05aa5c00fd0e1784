/*
 * Builds the daily summary screen. SummaryScreen reads the selected date and sales time once and
 * shows a progress indicator until loadSummaryData returns. It then lists the day's figures, then
 * the break figures, then the final net. loadSummaryData runs on the IO dispatcher. It combines
 * the backend summary with the winning number, the sales time's ratio and commission, the ledger
 * totals and the totals submitted to brokers. As a side effect it stores the break result in
 * "BreakData".
 */
package com.synerel.two_d_admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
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
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.store.WinningNumberStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Daily summary of the selected date and sales time, with the break part sent to brokers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SummaryScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the date and session fixed for this composition, so the LaunchedEffect below
    // runs once, and a preference changed elsewhere is picked up only when the screen is composed
    // anew.
    val date = remember { SellerPrefs.getSelectedDate(context) }
    val sessionId = remember { SellerPrefs.getCurrentSalesTimeId(context) }
    var data by remember { mutableStateOf<SummaryData?>(null) }

    LaunchedEffect(date, sessionId) { data = loadSummaryData(context, date, sessionId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("နေ့စဉ်စာရင်း ${fmtDate(date)}") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        val d = data
        // data stays null until the load returns, so only the spinner shows and the rest of the
        // Scaffold content is skipped.
        if (d == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            SummaryLine("စုစုပေါင်း", d.totalSales)
            SummaryLine("ကော်မရှင်ခ", d.commission)
            SummaryLine("ကော်နုတ်ပီး", d.netAfterCommission)
            SummaryLine("ထွက်ဂဏန်း", d.winningNumber.ifBlank { "-" })
            SummaryLine("ထိုးငွေ", d.winningAmount)
            SummaryLine("လျော်ငွေ (x${d.winningRatio})", d.winningPayout)
            SummaryLine("အမြတ်/အရှုံး", d.netProfitLoss, true)
            Divider()
            Text("ဘရိတ်", fontWeight = FontWeight.Bold)
            SummaryLine("ဘရိတ် စုစုပေါင်း", d.breakTotal)
            SummaryLine("ဘရိတ် ကော်မရှင်ခ", d.breakCommission)
            SummaryLine("ဘရိတ် ကော်နုတ်ပီး", d.breakNet)
            SummaryLine("ဘရိတ် လျော်ငွေ", d.breakPayout)
            SummaryLine("ဘရိတ် အမြတ်/အရှုံး", d.breakProfitLoss, true)
            Divider()
            SummaryLine("အသားတင်", d.finalNet, true)
        }
    }
}

/**
 * Int values go through formatSigned; other values, such as the winning number, print as they are.
 * Only lines marked signed are coloured by colorFor, and only when the value is an Int.
 */
@Composable
private fun SummaryLine(label: String, value: Any, signed: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(
            if (value is Int) formatSigned(value) else value.toString(),
            color = if (signed && value is Int) colorFor(value) else Color.Unspecified,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Sales, commission and net come from get_admin_summary.php; the payout is the ledger amount on the
 * winning number times the sales time's ratio; the break part is what was submitted to brokers
 * (they take it at the time's commission and pay at its ratio). The break profit or loss is kept in
 * "BreakData" under "<date>_<sessionId>" for the weekly table (mergeWithBreakData).
 */
suspend fun loadSummaryData(context: Context, date: String, sessionId: String): SummaryData = withContext(Dispatchers.IO) {
    // These stay 0 when the request throws, the status is not OK or the answer is not "success",
    // so the screen still opens with the locally computed parts filled.
    var sales = 0
    var commission = 0
    var net = 0
    try {
        val conn = URL("https://api.example/backend/get_admin_summary.php?session_id=$sessionId&date=$date")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (json.optString("status") == "success") {
                val d = json.getJSONObject("data")
                sales = d.getInt("total_sales")
                commission = d.getInt("commission_amount")
                net = d.getInt("net_amount")
            }
        }
        conn.disconnect()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val winning = WinningNumberStore.getWinningNumber(context, date, sessionId)
    val time = SalesTimeStore.fetchSalesTimesFromBackend(context).find { it.id == sessionId }
    // The sales time's own multiplier and commission are used; the seller-wide rates from
    // SellerPrefs apply only when the time is not in the backend list.
    val ratio = time?.multiplier ?: SellerPrefs.getCompensationRate(context)
    val rate = time?.commission ?: SellerPrefs.getCommissionRate(context).toDouble()
    // The stores take the session in different forms: an int for the ledger, with 0 for a
    // non-numeric id, and the original string for the broker totals and the "BreakData" key.
    val sid = sessionId.toIntOrNull() ?: 0
    LedgerDataStore.clearCacheForDate(date, sid)
    val totals = LedgerDataStore.fetchAggregatedNumbers(context, date, sid)
    val winningAmount = if (winning.isBlank()) 0 else totals[winning] ?: 0
    // Example: 1000 bet on the winning number at ratio 80 gives a payout of 80000; a blank winning
    // number gives 0.
    val payout = winningAmount * ratio

    AppState.setAppContext(context.applicationContext)
    val submitted = BrokerStore.getSubmittedTotals(sessionId, date)
    val breakTotal = submitted.values.sum()
    // Commission is cut toward zero: 12345 at rate 10.0 gives 1234, leaving a break net of 11111.
    val breakCommission = (breakTotal * rate / 100).toInt()
    val breakNet = breakTotal - breakCommission
    // Only what was submitted on the winning number is paid back, at the same ratio as the main
    // payout.
    val breakPayout = (if (winning.isBlank()) 0 else submitted[winning] ?: 0) * ratio
    // Positive when brokers pay back more than the net they kept: 500 on the winner at ratio 80 is
    // 40000, minus a break net of 11111, gives 28889.
    val breakProfitLoss = breakPayout - breakNet

    // Overwrites any earlier value for the same date and session each time the summary loads;
    // apply writes it in the background.
    context.getSharedPreferences("BreakData", Context.MODE_PRIVATE).edit()
        .putInt("${date}_$sessionId", breakProfitLoss).apply()

    // finalNet adds the break result to the main result: with net 50000, payout 40000 and a break
    // result of 28889 it is 38889.
    SummaryData(
        totalSales = sales,
        commission = commission,
        netAfterCommission = net,
        winningPayout = payout,
        winningAmount = winningAmount,
        winningRatio = ratio,
        netProfitLoss = net - payout,
        breakTotal = breakTotal,
        breakCommission = breakCommission,
        breakNet = breakNet,
        breakPayout = breakPayout,
        breakProfitLoss = breakProfitLoss,
        finalNet = net - payout + breakProfitLoss,
        winningNumber = winning
    )
}
