/*
 * Shows a Monday-to-Friday profit summary for one user. The activity reads a user id and an
 * optional base date from its intent and passes them to RangeSummaryScreen. The screen turns the
 * date into a week range with computeWeek and loads that range through fetchRangeSummary on the IO
 * dispatcher. It keeps the result, a loading flag and an error message in Compose state. When
 * loading ends it shows either the error text or RangeSummaryTable, which draws one line per
 * session under weighted header columns and then a total row. fetchRangeSummary sends an HTTP GET
 * and parses the JSON reply into RangeSummaryResponse, returning null on any failure so the screen
 * has a single error path.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.withContext

/**
 * Hosts the weekly summary screen; the back button calls finish(), which closes this activity and
 * returns to the caller.
 */
class RangeSummaryActivity : ComponentActivity(){
    override fun onCreate (savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        // A missing user_id extra becomes 0, and base_date may be absent, in which case the screen
        // falls back to today's date.
        val userId = intent.getIntExtra("user_id",0)
        val baseDate = intent.getStringExtra("base_date")

        setContent{
            MaterialTheme{
                Surface {
                    RangeSummaryScreen(
                        onBack = { finish() },
                        userId = userId,
                        baseDate = baseDate
                    )
                }
            }
        }
    }

}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun RangeSummaryScreen(onBack: () -> Unit, userId: Int, baseDate: String?) {
    val context = LocalContext.current
    // Remembered without a key, so the fallback date is captured once and does not change while
    // this composition stays alive.
    val today = remember { LocalDate.now().toString() }
    // A null base date falls back to today; the key on baseDate makes a different incoming value
    // recompute it.
    val initialBaseDate = remember(baseDate) { baseDate ?: today }
    // The week is recomputed only when the resolved date changes, and the resulting pair is a key
    // of the LaunchedEffect below.
    val (startDate, endDate) = remember(initialBaseDate) { computeWeek(today, initialBaseDate) }
    var dataState by remember { mutableStateOf<RangeSummaryResponse?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Restarts whenever the range or user changes, cancelling any fetch still in flight. The error
    // is cleared first so an old message never shows beside the spinner.
    LaunchedEffect(startDate, endDate, userId) {
        isLoading = true; error = null
        dataState = withContext(kotlinx.coroutines.Dispatchers.IO) {
            fetchRangeSummary(context, startDate, endDate, true, userId)
        }
        // fetchRangeSummary reports every failure as null, so this one check covers HTTP errors,
        // replies with success false and parse exceptions alike.
        if (dataState == null) error = "ဒေတာ မရနိုင်ပါ"
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painterResource(id = R.drawable.summary_icon),
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("အပတ်စဉ်စာရင်း", color = Color.White)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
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
            // Checked in order: spinner, then error, then table. On the first frame, before the
            // effect has run, none of these is set and the column stays empty.
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (error != null) {
                // error is a delegated property, so Kotlin cannot smart-cast it after the null
                // check and the elvis operator is required.
                Text(error ?: "", color = Color.Red)
            } else {
                dataState?.let { rsp ->
                    RangeSummaryTable(rsp)
                }
            }
        }
    }
}

/**
 * Maps a date to the Monday and Friday of its week. Weekend days move forward first because
 * with(MONDAY) alone would pull them back into the week just ended. A Saturday plus 2 days is a
 * Monday, so it yields the following Monday to Friday. A Wednesday yields the Monday two days
 * earlier and the Friday two days later. A string that fails to parse yields today as both start
 * and end, a one-day range.
 */
private fun computeWeek(today: String, dateStr: String): Pair<String, String> {
    return try {
        val d = LocalDate.parse(dateStr)
        val day = d.dayOfWeek
        val base = if (day == DayOfWeek.SATURDAY) d.plusDays(2) else if (day == DayOfWeek.SUNDAY) d.plusDays(1) else d
        val monday = base.with(DayOfWeek.MONDAY)
        val friday = monday.plusDays(4)
        monday.toString() to friday.toString()
    } catch (e: Exception) {
        today to today
    }
}

/**
 * Header and body cells use the same five weights, which add to 1.0, so each body value sits under
 * its header.
 */
@Composable
private fun RangeSummaryTable(rsp: RangeSummaryResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Spacer(Modifier.height(4.dp))
        // Header row: DAY, DATE, မနက်/ညနေ, ငွေ, အရူံး/အမြတ်
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E0E0))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            HeaderCell("DAY", 0.12f)
            HeaderCell("DATE", 0.20f)
            HeaderCell("မနက်/ညနေ", 0.24f)
            HeaderCell("ငွေ", 0.20f)
            HeaderCell("အရူံး/အမြတ်", 0.24f)
        }
        // Body
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each day becomes one block with a line per session; a day whose sessions list is
            // empty draws nothing.
            items(rsp.rows) { row ->
                Column {
                    row.sessions.forEachIndexed { index, session ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // The day name and date appear only on a day's first session line, and
                            // later lines leave those columns blank so the sessions read as one
                            // group.
                            BodyCell(if (index == 0) row.day else "", 0.12f, FontWeight.Bold)
                            BodyCell(if (index == 0) fmtDate(row.date) else "", 0.20f)
                            BodyCell(session.sessionName, 0.24f)
                            BodyCell(session.winningNumber, 0.20f)
                            BodyCell(formatSigned(session.profitLoss), 0.24f, color = colorFor(session.profitLoss))
                        }
                    }
                }
            }
        }
        Divider()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The total shown is the server's total_profit, not a sum of the rows above.
            Text("စုစုပေါင်း", fontWeight = FontWeight.Bold)
            Text(
                text = formatSigned(rsp.totalProfit),
                color = colorFor(rsp.totalProfit),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Declared on RowScope so that Modifier.weight is available; the weight sets this cell's share of
 * the row width.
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
 * Laid out like HeaderCell so the columns line up; Color.Unspecified leaves the text color to the
 * theme.
 */
@Composable
private fun RowScope.BodyCell(text: String, weight: Float, fontWeight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        color = color,
        fontSize = 12.sp,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center
    )
}

/**
 * Returns null for a non-200 status, for a reply whose success flag is false or missing, and for
 * any exception during connecting or parsing, which is logged.
 */
suspend fun fetchRangeSummary(context: Context, startDate: String, endDate: String, isAdmin: Boolean, userId: Int): RangeSummaryResponse? {
    // isAdmin is sent as 1 or 0, and the dates are the ISO strings that computeWeek produces.
    val urlStr = "https://summary-service.example/backend/get_account_summary_range.php?user_id=$userId&is_admin=${if (isAdmin) 1 else 0}&start_date=$startDate&end_date=$endDate"
    return withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Ten-second limits on connecting and on each read keep a stalled server from leaving
            // the spinner up without end.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Reading responseCode sends the request. The labeled return leaves only the
            // withContext block, so null becomes the function's result.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(txt)
            // optBoolean yields false when success is missing, so such a reply also counts as a
            // failure.
            if (!root.optBoolean("success")) return@withContext null
            // getJSONObject and getJSONArray throw when a key is absent, and the catch turns that
            // into null. The opt calls below instead fill missing fields with 0 or an empty
            // string.
            val data = root.getJSONObject("data")
            val rowsJson = data.getJSONArray("rows")
            val rows = ArrayList<RangeDayRow>()
            // Rows and sessions keep the server's order, and the table shows them as received.
            for (i in 0 until rowsJson.length()) {
                val r = rowsJson.getJSONObject(i)
                val sessionsJson: JSONArray = r.getJSONArray("sessions")
                val sessions = ArrayList<RangeSession>()
                for (j in 0 until sessionsJson.length()) {
                    val s = sessionsJson.getJSONObject(j)
                    sessions.add(
                        RangeSession(
                            sessionId = s.optInt("session_id", 0),
                            sessionName = s.optString("session_name", ""),
                            profitLoss = s.optInt("profit_loss", 0),
                            winningNumber = s.optString("winning_number", "")
                        )
                    )
                }
                rows.add(
                    RangeDayRow(
                        day = r.optString("day", ""),
                        date = r.optString("date", ""),
                        sessions = sessions,
                        dayProfit = r.optInt("day_profit", 0)
                    )
                )
            }
            // rangeStart and rangeEnd repeat the requested dates rather than values read from the
            // reply.
            RangeSummaryResponse(
                rows = rows,
                totalProfit = data.optInt("total_profit", 0),
                rangeStart = startDate,
                rangeEnd = endDate
            )
        } catch (e: Exception) {
            Log.e("RangeSummary", "error: ${e.message}", e)
            null
        }
    }
}
