/*
 * Checks the weekly account screen and the function that adds each day's stored break amount into
 * the week's rows. The break is read from the BreakData prefs under a "date_sessionId" key. The
 * first test fills that key by running the daily summary for DAY before the screen opens; the
 * second writes it by hand.
 */
package com.synerel.two_d_admin

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.store.BrokerStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun weekShowsTheDaysProfitWithTheBreakOfTheDailySummary() {
        val ctx = seedAccounts()
        // Adds a break submission for DAY and session 1.
        BrokerStore.addSubmission("k", DAY, "1", listOf("12" to 50, "34" to 100))
        // Must come before the launch, because without the stored break the screen would show
        // -11,682 as its final figure.
        runBlocking { loadSummaryData(ctx, DAY, "1") } // the daily summary stores the break: +3,865
        ActivityScenario.launch(MyAccountActivity::class.java)
        // users: -7,730 + -3,952 = -11,682; with the break -7,817.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("-7,817").fetchSemanticsNodes().isNotEmpty() }
        // The users' sum and the break appear as separate figures beside the net.
        compose.onNodeWithText("-11,682").assertExists()
        compose.onNodeWithText("3,865").assertExists()
        compose.onNodeWithText("( အရှုံး ) -7,817 ကျပ်").assertExists()
    }

    @Test
    fun mergeAddsTheStoredBreakToEachSessionAndTotal() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // commit writes synchronously, so the value is in place before the merge reads it.
        ctx.getSharedPreferences("BreakData", Context.MODE_PRIVATE).edit().putInt("2024-06-10_1", 500).commit()
        // Session "1" matches the stored key and session "2" has none. Both input totals of 1309
        // do not match the sessions and are recomputed by the merge.
        val day = MyAccountDayRow("Mon", "2024-06-10", listOf(MyAccountSession("1", "a", 1500, 0, 1500), MyAccountSession("2", "b", -200, 9, -191)), 1309)
        val m = mergeWithBreakData(ctx, MyAccountResponse(listOf(day), 1309))
        // Session 1 becomes 1500 + 500 = 2000. Session 2 has no key, so its broker value 9 becomes
        // 0 and its total becomes -200. The day and the week are both 2000 - 200 = 1800.
        assertEquals(listOf(2000, 0, -200, 1800, 1800), listOf(m.rows[0].sessions[0].totalProfitLoss, m.rows[0].sessions[1].brokerProfitLoss,
            m.rows[0].sessions[1].totalProfitLoss, m.rows[0].dayProfitLoss, m.totalProfitLoss))
    }

    @Test
    fun nextWeekMovesTheRangeOneWeek() {
        ActivityScenario.launch(MyAccountActivity::class.java)
        // The Monday of DAY's week, one week later. The label should run from that Monday to
        // Friday, four days on.
        val monday = java.time.LocalDate.parse(DAY).with(java.time.DayOfWeek.MONDAY).plusDays(7)
        compose.onNodeWithContentDescription("Next week").performClick()
        compose.onNodeWithText("${fmtDate(monday.toString())} မှ ${fmtDate(monday.plusDays(4).toString())}").assertExists()
    }
}
