/*
 * Shows a Monday-to-Friday profit and loss table for one week, loaded from a backend and adjusted
 * with figures kept on the device. MyAccountScreen holds a base date, turns it into a week range
 * with calcWeekRange, and runs fetchMyAccountSummary off the main thread whenever the range
 * changes or the activity resumes. That call parses the JSON reply into MyAccountResponse, then
 * passes it to mergeWithBreakData, which swaps in broker figures from the "BreakData" preferences
 * and rebuilds the session, day and week totals. MyAccountTable draws the merged result, and
 * formatSigned, colorFor and fmtDate shape each cell's text and color.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hosts MyAccountScreen inside a Material theme and surface and gives it finish() as its only way
 * out.
 */
class MyAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // The screen only gets a callback, so the top bar arrow ends this activity and
                    // returns to whatever started it.
                    MyAccountScreen(onBack = { finish() })
                }
            }
        }
    }
}

/**
 * The opt-in is needed because TopAppBar and its color defaults carry the experimental Material 3
 * marker.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MyAccountScreen(
    onBack: () -> Unit
) {
    // This is the only state that picks the week: it starts at today, and the week range and the
    // data both follow from it, so changing it alone is enough to reload.
    var baseDate by remember { mutableStateOf(java.time.LocalDate.now()) }
    val context = LocalContext.current
    // Keyed on baseDate, so the range is worked out again only when the base moves; both ends are
    // yyyy-MM-dd strings that go straight into the request and into fmtDate.
    val (startDate, endDate) = remember(baseDate) {
        calcWeekRange(baseDate)
    }

    // Holds the last merged result, or null after a failed load, so a failure also clears the
    // previous week's table.
    val dataState = remember { mutableStateOf<MyAccountResponse?>(null) }
    // loading and error together pick which branch of the body is drawn below the header.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A counter whose value means nothing by itself; it only changes so the load effect restarts.
    val refreshTrigger = remember { mutableStateOf(0) }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Ties the observer to the current lifecycle owner for as long as this composable is on
    // screen; onDispose removes it so a screen that has left no longer bumps the counter.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each resume, for example on coming back from another activity, restarts the load
                // below, so broker values changed in the preferences meanwhile show up.
                refreshTrigger.value++
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Runs on first composition and again whenever the counter or either end of the range changes;
    // Compose cancels a running load when a key changes, so an older week's reply is not written
    // over a newer one.
    LaunchedEffect(refreshTrigger.value, startDate, endDate) {
        loading.value = true
        // Clearing the old message first means the spinner, then either the new data or a new
        // error, replaces it.
        error.value = null

        // The request and the preferences reads inside the merge both run on the IO dispatcher
        // rather than the main thread.
        val result = withContext(Dispatchers.IO) {
            fetchMyAccountSummary(context, startDate, endDate)
        }

        // Stored even when null, so a failed load drops the table from the previous range instead
        // of showing it under the new dates.
        dataState.value = result
        if (result == null) {
            error.value = "ဒေတာ မရနိုင်ပါ"
        }

        // Cleared last, so the spinner stays up until both data and error hold their final values
        // for this load.
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("MY ACCOUNT") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // Header with week range
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows both ends of the range as dd.MM.yyyy joined by a fixed word; weight 1f
                // gives the text all the width the arrow button leaves.
                Text(
                    "${fmtDate(startDate)} မှ ${fmtDate(endDate)}",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // Every press moves the base 7 days, so the range moves one whole week.
                IconButton(onClick = {
                    baseDate = baseDate.plusDays(7)
                }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next week")
                }
            }

            when {
                // The order matters: while loading, the spinner hides any data; an error wins over
                // data; and before the first load starts, none of the three holds, so nothing is
                // drawn under the header.
                loading.value -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                error.value != null -> {
                    Text(
                        text = error.value ?: "",
                        color = Color.Red
                    )
                }
                dataState.value != null -> {
                    // The branch condition read dataState just above in the same pass, so the
                    // non-null assertion holds here.
                    MyAccountTable(dataState.value!!)
                }
            }
        }
    }
}

/**
 * Draws a shaded header row, one lazily built row per day, a divider, then the week total. Each
 * column uses the same weight in the header and in the body, so the cells line up; the weights are
 * shares of the row width.
 */
@Composable
private fun MyAccountTable(rsp: MyAccountResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {

        // Table Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E0E0))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // These six weights must match the body Box weights one for one, or the header and the
            // data columns drift apart.
            HeaderCell("DAY", 0.12f)
            HeaderCell("DATE", 0.18f)
            HeaderCell("ရောင်းချိန်", 0.14f)
            HeaderCell("အချုပ်", 0.14f)
            HeaderCell("ဘရိတ်", 0.14f)
            HeaderCell("အရှုံး/အမြတ်", 0.18f)
        }

        // Table Rows
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Inside a day row, the three session columns each list the day's sessions in the same
            // order, one line per session, so a session's name, summary figure and broker figure
            // sit at the same height across columns.
            items(rsp.rows) { row ->

                // Compact row layout for horizontal
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // DAY Column
                    Box(modifier = Modifier.weight(0.12f), contentAlignment = Alignment.TopCenter) {
                        Text(
                            text = row.day,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    // DATE Column
                    Box(modifier = Modifier.weight(0.18f), contentAlignment = Alignment.TopCenter) {
                        Text(
                            text = fmtDate(row.date),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    // ရောင်းချိန် Column - Just session names
                    Box(modifier = Modifier.weight(0.14f), contentAlignment = Alignment.TopCenter) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // getTimeAbbrev hands back the name unchanged, so the full session
                            // name is shown, clipped to one line.
                            row.sessions.forEach { session ->
                                val timeAbbrev = getTimeAbbrev(session.sessionName)
                                Text(
                                    text = timeAbbrev,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    // အချုပ် Column - Just session P&L
                    Box(modifier = Modifier.weight(0.14f), contentAlignment = Alignment.TopCenter) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            row.sessions.forEach { session ->
                                val summaryPL = formatSigned(session.summaryProfitLoss)
                                // A zero figure gets no color here, while colorFor treats zero as
                                // a gain and colors it green.
                                val summaryColor = when {
                                    session.summaryProfitLoss > 0 -> Color.Green
                                    session.summaryProfitLoss < 0 -> Color.Red
                                    else -> Color.Unspecified
                                }

                                Text(
                                    text = summaryPL,
                                    color = summaryColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    // ဘရိတ် Column - Just session P&L
                    Box(modifier = Modifier.weight(0.14f), contentAlignment = Alignment.TopCenter) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The broker figures shown here are the values mergeWithBreakData read
                            // from the device, not the ones the server sent.
                            row.sessions.forEach { session ->
                                val breakPL = formatSigned(session.brokerProfitLoss)
                                val breakColor = when {
                                    session.brokerProfitLoss > 0 -> Color.Green
                                    session.brokerProfitLoss < 0 -> Color.Red
                                    else -> Color.Unspecified
                                }
                                Text(
                                    text = breakPL,
                                    color = breakColor,
                                    fontSize = 11.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    // အရှုံး/အမြတ် Column - Day total
                    Box(modifier = Modifier.weight(0.18f), contentAlignment = Alignment.TopCenter) {
                        // mergeWithBreakData rebuilt this as the sum of session totals, e.g.
                        // summaries 500 and -200 with broker values 100 and 0 give
                        // (500+100)+(-200+0) = 400.
                        val dayTotal = row.dayProfitLoss
                        val color = colorFor(dayTotal)

                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = formatSigned(dayTotal),
                                color = color,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }

        Divider()

        // စုစုပေါင်း - Total for the week (bottom of table)
        val total = rsp.totalProfitLoss
        // A zero week total takes the first label and green; only a negative total takes the
        // second label and red.
        val (label, color) = if (total >= 0) {
            "အမြတ်" to Color(0xFF2E7D32)
        } else {
            "အရှုံး" to Color(0xFFD32F2F)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "စုစုပေါင်း",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // For example a total of -1500 shows the second label in red with "-1,500" followed by
            // a fixed suffix word.
            Text(
                text = "( $label ) ${formatSigned(total)} ကျပ်",
                color = color,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The RowScope receiver is what makes Modifier.weight available, so each header cell takes its
 * share of the row width.
 */
@Composable
private fun RowScope.HeaderCell(text: String, weight: Float) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * Like HeaderCell, but with 12sp text and a weight, boldness and color chosen by the caller.
 */
@Composable
private fun RowScope.BodyCell(
    text: String,
    weight: Float,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified
) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        fontSize = 12.sp,
        fontWeight = fontWeight,
        color = color,
        textAlign = TextAlign.Center
    )
}

/**
 * Groups thousands by the default locale, e.g. 1234567 gives "1,234,567" and -1500 gives "-1,500";
 * null gives an empty string. For negatives, the absolute value is formatted and a hyphen is put
 * in front by hand.
 */
fun formatSigned(value: Int?): String {
    if (value == null) return ""
    val formatter = DecimalFormat("#,###")
    return if (value < 0) {
        "-${formatter.format(kotlin.math.abs(value))}"
    } else {
        formatter.format(value)
    }
}

/**
 * Zero counts as a gain and gets the same green as positives; null gets no color, so the text
 * keeps its default.
 */
fun colorFor(value: Int?): Color {
    if (value == null) return Color.Unspecified
    return Color(if (value >= 0) 0xFF2E7D32 else 0xFFD32F2F)
}

// Suspend function to fetch data from backend
suspend fun fetchMyAccountSummary(
    context: Context,
    startDate: String,
    endDate: String
): MyAccountResponse? {
    // Both dates come from calcWeekRange as yyyy-MM-dd strings and are put into the query as they
    // are.
    val urlString = "https://backend.example/backend/get_my_account_summary.php?start_date=$startDate&end_date=$endDate"

    return withContext(Dispatchers.IO) {
        try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Connecting and reading each wait at most 10 seconds; a timeout throws, and the catch
            // below turns it into null.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // Any status other than 200 gives null, which the screen turns into its error message.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonResponse = JSONObject(response)

                // A missing or false success flag gives null. getJSONObject and getJSONArray throw
                // when data, rows or sessions are absent, and that also ends in null, while
                // missing scalar fields fall back to empty strings or 0.
                if (jsonResponse.optBoolean("success")) {
                    val data = jsonResponse.getJSONObject("data")
                    val rowsArray = data.getJSONArray("rows")

                    val rows = mutableListOf<MyAccountDayRow>()
                    for (i in 0 until rowsArray.length()) {
                        val rowObj = rowsArray.getJSONObject(i)
                        val sessionsArray = rowObj.getJSONArray("sessions")

                        val sessions = mutableListOf<MyAccountSession>()
                        for (j in 0 until sessionsArray.length()) {
                            val sessionObj = sessionsArray.getJSONObject(j)
                            // The broker and total values read here are replaced in
                            // mergeWithBreakData, so only the session id, session name and summary
                            // figure from the server reach the screen.
                            sessions.add(
                                MyAccountSession(
                                    sessionId = sessionObj.optString("session_id", ""),
                                    sessionName = sessionObj.optString("session_name", ""),
                                    summaryProfitLoss = sessionObj.optInt("summary_profit_loss", 0),
                                    brokerProfitLoss = sessionObj.optInt("broker_profit_loss", 0),
                                    totalProfitLoss = sessionObj.optInt("total_profit_loss", 0)
                                )
                            )
                        }

                        // day_profit_loss is parsed but then rebuilt from the session totals
                        // during the merge.
                        rows.add(
                            MyAccountDayRow(
                                day = rowObj.optString("day", ""),
                                date = rowObj.optString("date", ""),
                                sessions = sessions,
                                dayProfitLoss = rowObj.optInt("day_profit_loss", 0)
                            )
                        )
                    }

                    // The server's totals, with the broker figures stored on the device added by
                    // mergeWithBreakData.
                    return@withContext mergeWithBreakData(context, MyAccountResponse(
                        rows = rows,
                        totalProfitLoss = data.optInt("total_profit_loss", 0)
                    ))
                }
                null
            } else {
                null
            }
        } catch (e: Exception) {
            // Network, status and JSON failures are all logged and turned into null, so callers
            // cannot tell which step failed.
            Log.e("MyAccount", "error: ${e.message}", e)
            null
        }
    }
}

/**
 * Parses yyyy-MM-dd and rewrites it as dd.MM.yyyy with zero-padded day and month; text that does
 * not parse is returned as it came in.
 */
fun fmtDate(d: String): String = try {
    val date = java.time.LocalDate.parse(d)
    "%02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
} catch (e: Exception) {
    d
}

/**
 * Maps any date to a Monday-to-Friday range. A weekday falls back to its own week's Monday, so a
 * Wednesday gives the Monday two days earlier through the Friday two days later. Saturday moves
 * forward two days and Sunday one, so a weekend shows the coming week.
 */
private fun calcWeekRange(base: java.time.LocalDate): Pair<String, String> {
    val weekdayBase = when (base.dayOfWeek) {
        DayOfWeek.SATURDAY -> base.plusDays(2L)
        DayOfWeek.SUNDAY -> base.plusDays(1L)
        else -> base
    }
    // previousOrSame leaves a Monday as it is, so after the weekend shift the result is always the
    // Monday of the chosen week.
    val monday = weekdayBase.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val friday = monday.plusDays(4)
    // LocalDate.toString gives yyyy-MM-dd, the form that both the request and fmtDate expect.
    return Pair(monday.toString(), friday.toString())
}

private fun getTimeAbbrev(sessionName: String): String {
    return sessionName
}

// Function to merge backend data with break data
fun mergeWithBreakData(
    context: Context,
    backendData: MyAccountResponse
): MyAccountResponse {
    // Broker figures come from the private "BreakData" preferences. Each key is the row's date
    // string and the session id joined by an underscore; for example, date D and session id 3 give
    // key D_3. A missing key reads as 0, so such a session's total is just its summary figure.
    val sharedPref =
        context.getSharedPreferences("BreakData", Context.MODE_PRIVATE)

    Log.d("MyAccount", "=== MERGE BREAK DATA ===")

    val updatedRows = backendData.rows.map { row ->

        val updatedSessions = row.sessions.mapIndexed { index, session ->

            val sessionId = session.sessionId
            val key = "${row.date}_$sessionId"
            val brokerPL = sharedPref.getInt(key, 0)

            Log.d(
                "MyAccount",
                "Row date=${row.date}, session[$index]=${session.sessionName}, sessionId=$sessionId, key=$key, brokerPL=$brokerPL"
            )

            // The session total is its summary figure plus the stored broker value, e.g. 800 and
            // -300 give 500; the broker and total values the server sent are dropped.
            session.copy(
                brokerProfitLoss = brokerPL,
                totalProfitLoss = session.summaryProfitLoss + brokerPL
            )
        }

        // The day total is the sum of these rebuilt session totals, not the value the server sent.
        val dayTotal = updatedSessions.sumOf { it.totalProfitLoss }

        row.copy(
            sessions = updatedSessions,
            dayProfitLoss = dayTotal
        )
    }

    // The week total is rebuilt as the sum of every day row, so the server's total_profit_loss
    // never reaches the screen.
    val totalProfitLoss = updatedRows.sumOf { it.dayProfitLoss }

    Log.d("MyAccount", "=== ALL SAVED KEYS ===")
    // Writes every key and value in the BreakData preferences to the debug log on each merge.
    sharedPref.all.forEach { (k, v) ->
        Log.d("MyAccount", "Saved: $k -> $v")
    }

    return backendData.copy(
        rows = updatedRows,
        totalProfitLoss = totalProfitLoss
    )
}
