/*
 * Checks the daily summary for DAY and session 1: sales after commission, the winning payout, the
 * break figures and the final net. These are checked both on screen and from loadSummaryData
 * directly. The screen also stores the break result in BreakData under DAY followed by "_1", which
 * the weekly account merge reads.
 */
package com.synerel.two_d_admin

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.synerel.two_d_admin.store.BrokerStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsSalesPayoutBreakAndFinalNet() {
        val ctx = seedAccounts()
        BrokerStore.addSubmission("k", DAY, "1", listOf("12" to 50, "34" to 100))
        ActivityScenario.launch(SummaryActivity::class.java)
        // 350 - 35 = 315; 150 on 12 x 80 = 12,000 -> -11,685. Break: 150 - 15 = 135 paid, 50 x 80 = 4,000 back -> 3,865.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("-7,820").fetchSemanticsNodes().isNotEmpty() }
        listOf("350", "35", "315", "12,000", "-11,685", "135", "4,000", "3,865").forEach { compose.onNodeWithText(it).assertExists() }
        // The key joins the date and the session with an underscore.
        assertEquals(3865, ctx.getSharedPreferences("BreakData", Context.MODE_PRIVATE).getInt("${DAY}_1", 0))
    }

    @Test
    fun withoutABreakSubmissionTheFinalNetIsTheSalesNet() = runBlocking {
        val d = loadSummaryData(seedAccounts(), DAY, "1")
        // Without a break submission, breakTotal and breakProfitLoss are 0, so finalNet equals
        // netProfitLoss at -11,685.
        assertEquals(listOf(315, 150, 12000, -11685, 0, 0, -11685), listOf(d.netAfterCommission, d.winningAmount,
            d.winningPayout, d.netProfitLoss, d.breakTotal, d.breakProfitLoss, d.finalNet))
    }
}
