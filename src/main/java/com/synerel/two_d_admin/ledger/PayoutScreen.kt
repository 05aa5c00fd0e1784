/*
 * Shows the payable numbers for the selected date and sales time, a per-number list of who bet on
 * it, and a profit estimate per number. PayoutScreen loads (number, amount) pairs from
 * appState.loadPayoutData off the main thread, then sorts them, filters them by prefix and
 * positive amount, and moves the winning number to the top. The winning number comes from the JSON
 * winning-number database in SellerPrefs. Tapping a row sets detailNumber and the calculator
 * action sets showEstimator; either flag makes PayoutScreen render NumberDetailScreen or
 * ProfitEstimatorScreen in its own place. All three screens read the selected date and sales-time
 * id from SellerPrefs, and two of them read the sales-time label from the "AdminPrefs"
 * preferences.
 */
package com.synerel.two_d_admin.ledger

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.synerel.two_d_admin.store.SellerPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import androidx.compose.runtime.MutableState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import com.synerel.two_d_admin.store.SalesTimeStore

/**
 * Holds its own UI state in remembered MutableStates and recomputes the derived lists with keyed
 * remember blocks, so each list is rebuilt only when its inputs change. The effects are declared
 * before the early returns further down, so they stay in composition and keep running while the
 * detail or estimator screen is shown in its place.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PayoutScreen(appState: AppState, onBack: () -> Unit) {
    // True orders rows by amount, largest first; false orders them by number string ascending,
    // which is lexical, so "100" comes before "20".
    var sortByAmount by remember { mutableStateOf(true) }
    // Prefix typed by the user; blank means no number filter.
    var numberFilter by remember { mutableStateOf("") }
    // When non-null, the whole screen is replaced by the entries for this number.
    var detailNumber by remember { mutableStateOf<String?>(null) }
    // When true, the screen is replaced by the profit estimator, unless detailNumber is also set,
    // which is checked first.
    var showEstimator by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // These two are read from preferences on every recomposition rather than remembered, so a
    // changed date or sales time shows up on the next recomposition.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    // The label is remembered once with no keys, so it keeps the value read when the screen
    // entered composition; an absent key gives an empty label and empty parentheses in the header.
    val adminPrefs = remember { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE) }
    val salesTimeName = remember { adminPrefs.getString("selected_time_str", "") ?: "" }

    // --- DATE FORMATTING ---
    val formattedDate = remember(selectedDate) {
        // Turns a year-month-day string into day-month-year for display; if parsing throws or the
        // input has another shape, the raw string is shown unchanged.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault())
            val date = inputFormat.parse(selectedDate)
            if (date != null) outputFormat.format(date) else selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // Unsorted, unfiltered (number, amount) pairs as returned by loadPayoutData; all lists below
    // derive from it.
    var aggregatedData by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    // Starts true so the very first load shows the centre spinner; later loads use isRefreshing
    // and the thin bar instead, keeping the old rows visible.
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Restarts whenever the refresh key, date string or time in appState changes, and a restart
    // cancels a run that is still waiting or loading. Both checks below read aggregatedData before
    // it is replaced, so an empty list means first load and a non-empty one means refresh.
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        // Short pause before refreshing data that is already shown.
        if (aggregatedData.isNotEmpty()) delay(500)
        if (aggregatedData.isEmpty()) isLoading = true else isRefreshing = true
        // The load runs on the IO dispatcher. If the effect is cancelled here by a new key, the
        // flag resets below are skipped and the next run sets the flags again.
        aggregatedData = withContext(Dispatchers.IO) { appState.loadPayoutData() }
        isLoading = false
        isRefreshing = false
    }

    // This LaunchedEffect will run the loop in the background every 10 seconds.
    LaunchedEffect(Unit) {
        // Runs for as long as PayoutScreen stays in composition, including while the detail or
        // estimator screen is shown, and stops when the coroutine is cancelled on leaving
        // composition.
        while (true) {
            delay(10000) // Wait for 10 seconds before each check.
            appState.notifyDataChanged() // Trigger a refresh.
        }
    }

    // Both branches return new lists; sortedBy is stable, so numbers with equal amounts keep their
    // loaded order in amount mode.
    val sortedData = remember(aggregatedData, sortByAmount) {
        if (sortByAmount) aggregatedData.sortedByDescending { it.second } else aggregatedData.sortedBy { it.first }
    }

    // Rows with zero or negative amounts are always dropped. With a filter, only numbers starting
    // with it are kept and they are re-sorted by amount descending whatever sortByAmount says; for
    // example, "1" keeps "12", "15" and "123" but not "21".
    val filteredData = remember(sortedData, numberFilter) {
        if (numberFilter.isBlank()) {
            sortedData.filter { it.second > 0 }
        } else {
            sortedData.filter { (betNumber, amount) ->
                betNumber.startsWith(numberFilter) && amount > 0
            }.sortedByDescending { it.second }
        }
    }

    var winningNumber by remember { mutableStateOf("") }
    // Looks up the winning number for the selected date and sales time, again on each refresh key.
    // Each AMOUNTS entry flagged IS_TODAY matches on sales-time id alone; every other entry
    // matches only if one of its RECORDS has both the selected date and that id. The first
    // matching entry wins, and its WINNING_RESULT.NUM is used, or an empty string if that object
    // or field is absent.
    LaunchedEffect(selectedDate, salesTimeId, appState.refreshKey) {
        // The JSON scan runs on the IO dispatcher; the result is empty when nothing matches or the
        // database has no AMOUNTS array.
        winningNumber = withContext(Dispatchers.IO) {
            val winningNumberDatabase = SellerPrefs.getWinningNumberDatabase(context)
            val amountsArray = winningNumberDatabase.optJSONArray(JsonKeys.AMOUNTS) ?: JSONArray()
            var winningNum = ""
            for (i in 0 until amountsArray.length()) {
                val detail = amountsArray.getJSONObject(i)
                val isViewingToday = detail.optBoolean(JsonKeys.IS_TODAY, false)
                var matchFound = false
                if (isViewingToday) {
                    if (detail.optString(JsonKeys.SALES_TIME_ID) == salesTimeId) {
                        matchFound = true
                    }
                } else {
                    val historicalRecords = detail.optJSONArray(JsonKeys.RECORDS)
                    if (historicalRecords != null) {
                        for (j in 0 until historicalRecords.length()) {
                            val record = historicalRecords.getJSONObject(j)
                            if (record.optString(JsonKeys.DATE) == selectedDate && record.optString(JsonKeys.SALES_TIME_ID) == salesTimeId) {
                                matchFound = true
                                break
                            }
                        }
                    }
                }
                if (matchFound) {
                    winningNum = detail.optJSONObject(JsonKeys.WINNING_RESULT)?.optString(JsonKeys.NUM, "") ?: ""
                    break
                }
            }
            winningNum
        }
    }

    // With a winning number that survives the filter, that row is moved to the front and the rest
    // keep their order. For example, [("45",500),("12",300),("07",100)] with winner "07" becomes
    // [("07",100),("45",500),("12",300)]. A winner that is not in the filtered list leaves the
    // order as is.
    val displayData = remember(filteredData, winningNumber) {
        if (winningNumber.isNotBlank()) {
            val winningItem = filteredData.find { it.first == winningNumber }
            if (winningItem != null) {
                listOf(winningItem) + filteredData.filter { it.first != winningNumber }
            } else {
                filteredData
            }
        } else {
            // With no winning number, amount mode sorts by amount descending again and number mode
            // keeps filteredData as it is.
            if (sortByAmount) filteredData.sortedByDescending { it.second } else filteredData
        }
    }
    // Sums only the filtered rows, so the footer total and the SMS total follow the number filter.
    val totalAmount = remember(filteredData) { filteredData.sumOf { it.second } }

    // A tapped row opens who bet on that number; the top-bar action opens the profit estimator.
    detailNumber?.let { number ->
        BackHandler { detailNumber = null }
        // BackHandler catches the system back press so it closes the detail view instead of
        // leaving PayoutScreen; return skips the rest of this composition.
        NumberDetailScreen(appState, number) { detailNumber = null }
        return
    }
    if (showEstimator) {
        BackHandler { showEstimator = false }
        // Same pattern as the detail view: back or the estimator's own back action clears the flag
        // and the list shows again.
        ProfitEstimatorScreen(appState) { showEstimator = false }
        return
    }

    // Top bar holds back, estimator, sort toggle and SMS share; the body holds the header with the
    // filter, the list, and a footer with count and total.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ပေးရမည့်ဂဏန်းများ") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showEstimator = true }) {
                        Icon(Icons.Default.Calculate, contentDescription = "Profit Estimator")
                    }
                    IconButton(onClick = { sortByAmount = !sortByAmount }) {
                        // The arrow shows the current order, and the content description names the
                        // order a tap switches to.
                        Icon(
                            imageVector = if (sortByAmount) Icons.Default.ArrowDownward else Icons.Default.ArrowUpward,
                            contentDescription = if (sortByAmount) "Sort by number" else "Sort by amount"
                        )
                    }
                    IconButton(onClick = {
                        val builder = StringBuilder()
                        if (filteredData.isEmpty()) {
                            // With nothing to send, a toast is shown and return@IconButton leaves
                            // the click handler before any message is built.
                            CustomToast("ပေးရန် ဂဏန်းများ မရှိပါ။", context).show()
                            return@IconButton
                        }
                        builder.appendLine("ပေးရမည့်ဂဏန်းများ")
                        builder.appendLine("=========================")
                        filteredData.forEach { (betNumber, amount) ->
                            builder.appendLine("$betNumber - ${String.format("%,d", amount)} ကျပ်")
                        }
                        builder.appendLine("-------------------------")
                        builder.appendLine("အကျပ်: $totalAmount")
                        val intent = Intent(Intent.ACTION_SENDTO).apply {
                            // "smsto:" with no recipient lets the user choose one in the SMS app,
                            // and the text goes in the "sms_body" extra. The message lists
                            // filteredData, not displayData, so the winning number is not moved
                            // first here. Amounts use "%,d" grouping (12500 gives "12,500"), but
                            // the closing total is printed without grouping.
                            data = "smsto:".toUri()
                            putExtra("sms_body", builder.toString())
                        }
                        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(
                            intent
                        ) else CustomToast("No app found to send SMS.", context).show()
                    }) {
                        // Larger icon size than the other actions.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "ပေးရမည့်ဂဏန်းများ SMS ပို့ရန်",
                            modifier = Modifier.size(34.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                ),
            )
        },
        containerColor = Color(0xFFF5F6FA)
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Date label and filter field share the row 1 : 0.5, so the label gets two thirds of
            // the width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the reformatted date followed by the sales-time label in parentheses.
                Text(text = "နေ့စွဲ : $formattedDate (${salesTimeName})", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)

                // Accepts any text; the value is used only as a prefix in filteredData, so
                // non-digit input just matches no rows.
                OutlinedTextField(
                    value = numberFilter,
                    onValueChange = {
                        numberFilter = it
                    },
                    label = { Text("ဂဏန်းရှာရန်") },
                    singleLine = true,
                    modifier = Modifier.weight(.5f),
                    enabled = true,
                )
            }
            // Column headings over the list rows; each takes half the width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "ဂဏန်းများ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "ပမာဏ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // Thin bar shown only during refreshes, above the list that is still showing the old
            // rows.
            if (isRefreshing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color(0xFF4CD137))
            }

            // The spinner replaces the list only during the first load, while isLoading is true.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // weight(1f) lets the list take the space left between the header rows and the
                // footer.
                LazyColumn(
                    modifier = Modifier.weight(1f)
                ) {
                    // Items have no key, so rows are matched by position when the list changes
                    // order.
                    items(displayData) { (betNumber, amount) ->
                        val isWinningNumber = betNumber == winningNumber && winningNumber.isNotBlank()
                        // The winning row gets a light green background; the check also needs a
                        // non-blank winner, so no row is highlighted when none is known.
                        val backgroundColor = if (isWinningNumber) Color(0xFFC8E6C9) else Color.Transparent

                        // Tapping any row opens the per-number detail screen for that number.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(backgroundColor)
                                .clickable { detailNumber = betNumber }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Two-character numbers are shown as they are. Three-character numbers
                            // are shown as the last two digits, " , ", then the first digit, so
                            // "123" shows as "23 , 1". Any other length shows no number, only the
                            // dots and the amount. Both SpanStyles are empty, so those spans add
                            // no styling.
                            val annotatedString = buildAnnotatedString {
                                when (betNumber.length) {
                                    2 -> {
                                        // For 2D, just input the bet number directly.
                                        append(betNumber)
                                    }
                                    3 -> {
                                        val righttwoDigit = betNumber.substring(1)
                                        val leftone = betNumber.take(1)

                                        val betnumberStyle = SpanStyle()
                                        val payoutNumberStyle = SpanStyle()

                                        // Part 1: The last two digits
                                        withStyle(style = betnumberStyle) {
                                            append(righttwoDigit)
                                        }

                                        // Separator
                                        append(" , ")

                                        // Part 2: The leading digit
                                        withStyle(style = payoutNumberStyle) {
                                            append(leftone)
                                        }
                                    }
                                }
                                // Dots and the amount follow the number part for every length.
                                append(" ")

                                // Part 3: The rest of the string.
                                val separatorColor = if (isWinningNumber) Color(0xFF388E3C) else Color.Gray
                                // Only this first run of dots takes the separator colour; the
                                // second run and the amount use the Text colour set below.
                                withStyle(style = SpanStyle(color = separatorColor)) {
                                    append("............")
                                }
                                append("..............")
                                // Amount with thousands grouping in the default locale, followed
                                // by two spaces.
                                append("${String.format("%,d", amount)}  ")
                            }

                            // basicMarquee scrolls the line sideways when it is wider than its
                            // space, and softWrap = false keeps it on one line.
                            Text(
                                text = annotatedString,
                                modifier = Modifier
                                    .weight(1f)
                                    .basicMarquee(), // Use basicMarquee to contain long text
                                textAlign = TextAlign.Center,
                                softWrap = false, // Required for marquee to work
                                // And this is the default text color for any text outside the styled spans
                                color = if (isWinningNumber) Color(0xFF1B5E20) else Color.Unspecified
                            )
                        }
                    }
                }
            }
            // The count and the total both come from filteredData, so they follow the filter and
            // include the winning row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Number of rows left after the positive-amount and prefix filters.
                Text(
                    "အကွက်ရေ: ${filteredData.size}",
                    modifier = Modifier.padding(start = 16.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Same value as totalAmount; printed without thousands grouping.
                Text(
                    "စုစုပေါင်း: $totalAmount",
                    modifier = Modifier.padding(end = 16.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Read and write helpers that get and set the screen's mutable state
// (sort flag, number filter, aggregated rows, loading and refreshing flags, and winning number).
private fun readSortByAmount(sortByAmountDelegate: MutableState<Boolean>): Boolean = sortByAmountDelegate.value

/**
 * Each helper reads or writes the value of the MutableState passed in. A write notifies the
 * composables that read that state, just as assigning the delegated var does inside PayoutScreen.
 */
private fun writeSortByAmount(sortByAmountDelegate: MutableState<Boolean>, value: Boolean) {
    sortByAmountDelegate.value = value
}

private fun readNumberFilter(numberFilterDelegate: MutableState<String>): String = numberFilterDelegate.value

private fun writeNumberFilter(numberFilterDelegate: MutableState<String>, value: String) {
    numberFilterDelegate.value = value
}

/**
 * mutableStateOf uses structural equality by default, so writing a list equal to the current one
 * does not trigger recomposition.
 */
private fun readAggregatedData(aggregatedDataDelegate: MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> =
    aggregatedDataDelegate.value

private fun writeAggregatedData(
    aggregatedDataDelegate: MutableState<List<Pair<String, Int>>>,
    value: List<Pair<String, Int>>
) {
    aggregatedDataDelegate.value = value
}

private fun readIsLoading(isLoadingDelegate: MutableState<Boolean>): Boolean = isLoadingDelegate.value

private fun writeIsLoading(isLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingDelegate.value = value
}

private fun readIsRefreshing(isRefreshingDelegate: MutableState<Boolean>): Boolean = isRefreshingDelegate.value

private fun writeIsRefreshing(isRefreshingDelegate: MutableState<Boolean>, value: Boolean) {
    isRefreshingDelegate.value = value
}

private fun readWinningNumber(winningNumberDelegate: MutableState<String>): String = winningNumberDelegate.value

private fun writeWinningNumber(winningNumberDelegate: MutableState<String>, value: String) {
    winningNumberDelegate.value = value
}

// Shows the entries for one number on the selected date and sales time, with a top bar and a list.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberDetailScreen(
    appState: AppState,
    number: String,
    onBack: () -> Unit
) {
    // Date and sales-time id are read on every recomposition, so they always match what
    // PayoutScreen was using when it opened this view.
    val context = LocalContext.current
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)

    // GET SAVED PREFS
    val prefs = remember { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE) }
    // Same preference key and empty default as in PayoutScreen; remembered once for as long as
    // this view stays in composition.
    val salesTimeName = remember { prefs.getString("selected_time_str", "") ?: "" }

    // FORMATTING DATE
    val displayDate = remember(selectedDate) {
        // Same conversion as in PayoutScreen: year-month-day to day-month-year, or the raw string
        // if parsing fails.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault())
            val date = inputFormat.parse(selectedDate)
            if (date != null) outputFormat.format(date) else selectedDate
        } catch (e: Exception) {
            selectedDate // Error ဖြစ်ရင် ပုံမှန်အတိုင်း ပြမယ်
        }
    }

    // Keeps the lists for the selected date and sales-time id. From each list it takes the items
    // whose number equals this number with an amount above zero and pairs them with the list's
    // customerName. Matches are not summed, so a customer with two matching items, or matches in
    // two lists, appears in two rows; no match gives an empty list.
    val entries = remember(appState.allLists, selectedDate, salesTimeId, number) {
        appState.allLists
            .filter { it.date == selectedDate && it.time == salesTimeId }
            .flatMap { entry ->
                entry.items.filter { it.first == number && it.second > 0 }
                    .map { entry.customerName to it.second }
            }
    }

    // The title slot is left empty; the date and the number are shown in the header row below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {  },
                navigationIcon = {
                    IconButton(
                        onClick = onBack
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // DATE + NUMBER HEADER
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ရက်စွဲကို dd-MM-yyyy ပုံစံနဲ့ ပြပေးမယ်
                Text(text = "နေ့စွဲ : $displayDate ($salesTimeName)", fontWeight = FontWeight.Bold)

                // SpaceBetween pushes the number, in larger text, to the right end of the header
                // row.
                Text(
                    text = number,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp)
            ) {
                // Column headings for name and amount, each half the width.
                Text("အမည်", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            LazyColumn(
                modifier = Modifier.weight(1f)
            ) {
                // One white row per matching item, followed by a divider; rows are listed in the
                // order built above.
                items(entries) { (name, amount) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .padding(vertical = 14.dp)
                    ) {
                        Text(
                            text = name,
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        // The amount is passed through formatMoney before it is shown.
                        Text(
                            text = formatMoney(amount),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Divider between rows, drawn after each item including the last.
                    HorizontalDivider(color = Color.LightGray)
                }
            }
        }
    }
}

// Profit estimator screen: works out the ledger, commission and profit figures
// from the aggregated numbers and lays out the header, the profit rows and the totals.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitEstimatorScreen(appState: AppState, onBack: () -> Unit) {
    // For each number, estimates the profit if that number wins. The commission is taken off the
    // ledger total first, and then that number's payout is subtracted.
    val context = LocalContext.current
    // The sales-time id from preferences selects which stored sales time supplies the commission
    // and the multiplier.
    val currentTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    // Load sales times from store and find current sales time details (commission, multiplier)
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    // find returns null when no stored sales time has this id, and then both defaults below apply.
    val currentSalesTime = salesTimes.find { it.id == currentTimeId }
    // Commission percent and payout multiplier from current SalesTime
    val commissionPercent = currentSalesTime?.commission ?: 10.0
    // Payout multiplier per unit bet; 80 when the sales time is not found.
    val multiplier = currentSalesTime?.multiplier ?: 80

    // State for aggregated numbers: number -> total amounts
    var aggregated by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // Recompute aggregated data whenever ledger refreshes or date/time changes
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        // This call runs on the effect's coroutine without switching dispatcher, unlike
        // loadPayoutData in PayoutScreen. The ascending sort is overridden by the descending sort
        // of rowsData, so it does not change what is shown.
        val data = appState.getAggregatedNumbersForToday()  // Map<String, Int>
        aggregated = data.toList().sortedBy { it.second }    // sort by amount ascending
    }

    // Calculate total on ledger, total commission, and total after commission
    val totalOnLedger = remember(aggregated) { aggregated.sumOf { it.second } }
    // toInt truncates the fraction: a ledger of 12345 at 10.0 percent gives 1234.5, kept as 1234,
    // so totalAfterCommission is 11111.
    val totalCommission = remember(totalOnLedger, commissionPercent) { (totalOnLedger * commissionPercent / 100.0).toInt() }
    val totalAfterCommission = remember(totalOnLedger, totalCommission) { totalOnLedger - totalCommission }

    // Construct list of rows: Triple<number, amount, adjustedProfit>
    val rowsData = remember(aggregated, commissionPercent, multiplier, totalAfterCommission) {
        // Only numbers with a positive amount get a row. The payout is an Int product, amt *
        // multiplier, which wraps around past Int.MAX_VALUE. With 11111 after commission, an
        // amount of 200 and multiplier 80, the payout is 16000 and the profit is -4889.
        aggregated
            .filter { (_, amt) -> amt > 0 }
            .map { (num, amt) ->
                val rawPayout = amt * multiplier
                // Adjusted profit = (Total after commission) - (Payout for this number)
                val adjustedProfit = totalAfterCommission - rawPayout
                // Holds number, amount and profit in that order; the three header columns below
                // follow the same order.
                Triple(num, amt, adjustedProfit)
            }
            .sortedByDescending { it.second }  // sort rows by amount descending
    }

    // Sum of adjusted profit for rows with positive profit, and sum for negative profit
    val bottomProfitSum = rowsData.filter { it.third > 0 }.sumOf { it.third }
    // Profit sums the positive rows and loss sums the negative rows, so the loss is zero or
    // negative. A row with exactly zero profit counts in neither sum.
    val bottomLossSum = rowsData.filter { it.third < 0 }.sumOf { it.third }

    // The title and back icon come from separate composables; the body holds the header, the
    // scrolling rows and two summary rows.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProfitEstimatorTitle() },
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
                // Three equal-weight header cells, one for each field of the row triples.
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
                // Passes the sorted rows to profitRows, which adds the items to this list.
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
                    // Profit sum shown as a plain integer on the yellow row.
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
                    // Loss sum in red on the pink row; it carries its own minus sign when
                    // negative.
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

/**
 * Two white lines, centred on each other, for the estimator's top bar title.
 */
@Composable
private fun ProfitEstimatorTitle() {
    // The column wraps its content, so the centring applies between the two lines, not across the
    // bar.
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
