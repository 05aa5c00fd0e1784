/*
 * Opens the range summary for user 1 around DAY and checks that only that user's result and the
 * session's winning number are shown. seedAccounts supplies the data and returns the context.
 */
package com.synerel.two_d_admin

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RangeSummaryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun weekOfOneUserShowsItsProfitAndWinningNumber() {
        val ctx = seedAccounts()
        ActivityScenario.launch<RangeSummaryActivity>(Intent(ctx, RangeSummaryActivity::class.java).putExtra("user_id", 1).putExtra("base_date", DAY))
        // user a only: 270 after commission - 8,000 payout; shown on its day and as the week's total.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("-7,730").fetchSemanticsNodes().size == 2 }
        // -3,952 belongs to the other user and must not appear.
        compose.onAllNodesWithText("-3,952").assertCountEquals(0)
        compose.onNodeWithText("12").assertExists()
    }
}
