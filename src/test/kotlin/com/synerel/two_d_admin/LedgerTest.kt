/*
 * Drives the ledger screen against a backend seeded with two users whose sub-users bet in one
 * session on today's date, then checks the per-number rows, their order, filtering, the per-user
 * detail and the profit estimator. setUp writes every record through backend calls and then copies
 * the session choice into AdminPrefs, so LedgerActivity finds the date and session when it is
 * launched. Each UI test calls open first, which waits for the expected row count before any
 * assertion. The last test skips the UI and calls LedgerDataStore directly to check that a failed
 * fetch leaves nothing cached.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SalesTimeStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // room for all five rows
class LedgerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val today = LocalDate.now().toString()
    /**
     * Id of the session created in setUp. The vouchers, the stored prefs and the winning number
     * all refer to it, so it must be set before anything else is seeded.
     */
    private var timeId = 0

    // Two users' sub-users bet on shared 12: totals 12=1500, 56=300, 34=200, 78=100, 90=20 (2120).
    @Before fun setUp() {
        freshBackend()
        // Cleared so the session list is read again from the freshly seeded backend instead of
        // from an earlier test.
        SalesTimeStore.clearCache()
        // Ratio 80 is the multiplier behind the estimator figures checked later. Every commission
        // seeded here is 10, which matches the 10% deduction.
        timeId = backend("add_time", mapOf("time" to "12:01 PM", "commission" to 10, "ratio" to 80)).getInt("id")
        val bets = mapOf("ua" to listOf("12" to 500, "34" to 200, "78" to 100), "ub" to listOf("12" to 1000, "56" to 300, "90" to 20))
        bets.forEach { (name, items) ->
            val user = backend("add_user", mapOf("username" to name, "password" to "1", "commission" to 10)).getInt("id")
            // Each voucher belongs to a sub-user named after its parent, such as "ua-1", and is
            // posted with both ids.
            val sub = backend("add_sub_user", mapOf("parent_user_id" to user, "username" to "$name-1", "commission_rate" to 10)).getInt("id")
            val json = JSONArray(items.map { JSONObject().put("number", it.first).put("amount", it.second) })
            // The voucher total is the sum of its items: 800 for ua and 1320 for ub.
            backend("add_voucher", mapOf("sub_user_id" to sub, "parent_user_id" to user, "total_amount" to items.sumOf { it.second },
                "session_id" to timeId, "session_name" to "12:01 PM", "items" to json))
        }
        // As the dashboard stores them (date picker, time picker, time list).
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("selected_date", today)
            .putInt("selected_time_id", timeId).putString("selected_time_str", "12:01 PM")
            .putString("time_list", backend("get_times", get = true).getJSONArray("data").toString()).apply()
        // Gives AppState the test's application context before any test launches an activity.
        AppState.setAppContext(ctx)
    }

    /**
     * Launches LedgerActivity and blocks for up to 10 seconds until exactly rows rows are shown,
     * so the data has loaded before the caller asserts. Any other count times out the test.
     */
    private fun open(rows: Int) {
        ActivityScenario.launch<LedgerActivity>(Intent(ctx, LedgerActivity::class.java))
        compose.waitUntil(10_000) { rows().size == rows }
    }

    /**
     * Reads every node whose text contains "....". It keeps the part before the first space as the
     * number and the part after the last dot as the amount, so a row "12 .... 1,500" becomes
     * "12=1,500".
     */
    private fun rows() = compose.onAllNodesWithText("....", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString().substringBefore(" ") + "=" + it.config[SemanticsProperties.Text].joinToString().substringAfterLast(".").trim() }

    @Test
    fun showsSummedTotalsPerNumber() {
        open(5)
        // Rows come in amount order, largest first, with thousands separators.
        assertEquals(listOf("12=1,500", "56=300", "34=200", "78=100", "90=20"), rows())
        compose.onNodeWithText("စုစုပေါင်း: 2120").assertExists()
    }

    @Test
    fun winningNumberFirstThenSortAndFilter() {
        backend("save_winning_number", mapOf("date" to today, "session_id" to timeId, "number" to "78"))
        open(5)
        // Waits for 78 to reach the top, because the winning number may arrive after the rows.
        compose.waitUntil(10_000) { rows().first() == "78=100" }
        // 78 leads although its 100 is the second smallest amount; the other rows keep their
        // amount order.
        assertEquals(listOf("78=100", "12=1,500", "56=300", "34=200", "90=20"), rows())
        compose.onNodeWithContentDescription("Sort by number").performClick()
        // Sorting by number reorders only the rows after the winning one: 12, 34, 56, 90.
        assertEquals(listOf("78=100", "12=1,500", "34=200", "56=300", "90=20"), rows())
        compose.onNode(hasSetTextAction()).performTextInput("5")
        // Typing "5" keeps only the numbers containing that digit, which here is just 56, and the
        // count label drops to 1.
        assertEquals(listOf("56=300"), rows())
        compose.onNodeWithText("အကွက်ရေ: 1").assertExists()
    }

    @Test
    fun detailSplitsPerUserAndEstimatorShowsProfit() {
        open(5)
        // Opens the detail of number 12, whose row is the only one showing 1,500.
        compose.onNodeWithText("1,500", substring = true).performClick()
        compose.onNodeWithText("ua").assertExists()
        // The detail splits 12's 1500 into ua's 500 and ub's 1,000.
        compose.onNodeWithText("500").assertExists()
        compose.onNodeWithText("ub").assertExists()
        compose.onNodeWithText("1,000").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Profit Estimator").performClick()
        // 2120 less 10% = 1908; 12 wins: 1908 - 1500 x 80; 90 wins: 1908 - 20 x 80.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("-118,092").fetchSemanticsNodes().isNotEmpty() }
        // The 308 case is checked both as a text of its own and inside a text containing "= 308".
        compose.onNodeWithText("308").assertExists()
        compose.onNodeWithText("= 308", substring = true).assertExists()
    }

    @Test fun aFailedFetchIsNotKeptAndTheNextOneLoads() {
        // Cleared so the first call below has to reach the network.
        LedgerDataStore.clearCache()
        // Inside this block the aggregated-numbers endpoint answers HTTP 500, and the fetch
        // returns an empty map rather than throwing.
        stubThrough(answering("get_admin_aggregated_numbers.php", HttpURLConnection.HTTP_INTERNAL_ERROR)) {
            assertEquals(emptyMap<String, Int>(), runBlocking { LedgerDataStore.fetchAggregatedNumbers(ctx, today, timeId) })
        }
        // Outside the block the same call reaches the seeded backend and gets 1500 for 12. It
        // could not do so if the empty result had been cached.
        assertEquals(1500, runBlocking { LedgerDataStore.fetchAggregatedNumbers(ctx, today, timeId) }["12"])
    }
}
