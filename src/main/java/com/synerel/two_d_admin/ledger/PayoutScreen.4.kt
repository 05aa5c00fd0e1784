package com.synerel.two_d_admin.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs

// Profit estimator screen: works out the ledger, commission and profit figures
// from the aggregated numbers and lays out the header, the profit rows and the totals.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitEstimatorScreen(appState: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    SellerPrefs.getSelectedDate(context)
    val currentTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    // Load sales times from store and find current sales time details (commission, multiplier)
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    // salesTimes is remembered without keys, so store changes made after the first composition are
    // not seen here. When no entry has this id, find gives null and the fallbacks below apply.
    val currentSalesTime = salesTimes.find { it.id == currentTimeId }
    // Commission percent and payout multiplier from current SalesTime
    val commissionPercent = currentSalesTime?.commission ?: 10.0
    val multiplier = currentSalesTime?.multiplier ?: 80

    // State for aggregated numbers: number -> total amounts
    var aggregated by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // Recompute aggregated data whenever ledger refreshes or date/time changes
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        // The effect restarts, cancelling the previous run, whenever any of the three keys
        // changes.
        val data = appState.getAggregatedNumbersForToday()  // Map<String, Int>
        // The ascending order is not kept, because the rows are sorted again by amount,
        // descending.
        aggregated = data.toList().sortedBy { it.second }    // sort by amount ascending
    }

    // Calculate total on ledger, total commission, and total after commission
    val totalOnLedger = remember(aggregated) { aggregated.sumOf { it.second } }
    // Int times Double gives a Double that toInt() truncates toward zero. For example, a ledger of
    // 12345 at 10.0 percent gives 1234.5, so the commission is 1234 and 11111 remains after
    // commission.
    val totalCommission = remember(totalOnLedger, commissionPercent) { (totalOnLedger * commissionPercent / 100.0).toInt() }
    val totalAfterCommission = remember(totalOnLedger, totalCommission) { totalOnLedger - totalCommission }

    // Construct list of rows: Triple<number, amount, adjustedProfit>
    val rowsData = remember(aggregated, commissionPercent, multiplier, totalAfterCommission) {
        // Amounts of zero or below are dropped, so they never get a row and never enter either
        // sum.
        aggregated
            .filter { (_, amt) -> amt > 0 }
            .map { (num, amt) ->
                val rawPayout = amt * multiplier
                // Adjusted profit = (Total after commission) - (Payout for this number)
                val adjustedProfit = totalAfterCommission - rawPayout
                // This is what remains if this number alone is paid out. With 11111 after
                // commission and a multiplier of 80, an amount of 100 leaves 3111 and an amount of
                // 200 leaves -4889. amt * multiplier is Int arithmetic and wraps silently past
                // Int.MAX_VALUE.
                Triple(num, amt, adjustedProfit)
            }
            .sortedByDescending { it.second }  // sort rows by amount descending
    }

    // Sum of adjusted profit for rows with positive profit, and sum for negative profit
    val bottomProfitSum = rowsData.filter { it.third > 0 }.sumOf { it.third }
    // Each row is a separate alternative outcome, so these sums are not an actual day total. A row
    // with exactly zero profit falls into neither sum, and the loss sum is always zero or
    // negative.
    val bottomLossSum = rowsData.filter { it.third < 0 }.sumOf { it.third }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { PayoutTitle() },
                navigationIcon = {
                    ProfitEstimatorNavigationIcon(onBackClick = onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // Table header row (column titles)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "\u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)  // equal width
                )
                Text(
                    text = "\u1015\u1019\u102c\u100f",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "\u1021\u101b\u103e\u102f\u1036\u1038/\u1021\u1019\u103c\u1010\u103a",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }
            // Rows list
            LazyColumn(modifier = Modifier.weight(1f)) {
                // rowsData arrives sorted by amount, highest first. The LazyColumn's weight takes
                // the leftover height, so the summary rows stay at the bottom.
                profitRows(rowsData)
            }
            // Summary rows at bottom (profit and loss totals)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Profit total row (light colored background)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF176)) // light profit row color
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "\u1021\u1019\u103c\u1010\u103a = $bottomProfitSum",
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Loss total row (light colored background)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFCDD2)) // light loss row color
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // bottomLossSum prints with its own minus sign.
                    Text(
                        text = "\u1021\u101b\u103e\u102f\u1036\u1038 = $bottomLossSum",
                        color = Color(0xFFD32F2F),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun PayoutTitle() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "အမြတ်အစွန်း", color = Color.White)
        Text(
            text = "Profit Estimator",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 24.sp
        )
    }
}
