/*
 * Covers splitting the overview's per-number totals by a break amount, both through
 * OverviewActivity and by calling splitByBreak directly. The screen test seeds a time, a user, a
 * sub-user and a 2,500 voucher, selects today and that time in AdminPrefs, and clears BrokerStore.
 * Typing a break must save it for that date and time and move the excess to the right table.
 * Submitting then records the right table in BrokerStore, opens BrokerListActivity and leaves
 * nothing on the right.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.ui.splitByBreak
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BreakTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun breakSplitsAndSubmittingTheRightTableMakesABrokerRecord() {
        freshBackend()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val today = LocalDate.now().toString()
        // Ids are taken from the replies, so these lines do not depend on fresh numbering.
        val time = backend("add_time", mapOf("time" to "4:30 PM", "commission" to 10, "ratio" to 80)).getInt("id")
        val user = backend("add_user", mapOf("username" to "ua", "password" to "1")).getInt("id")
        val sub = backend("add_sub_user", mapOf("parent_user_id" to user, "username" to "ua-1", "commission_rate" to 0)).getInt("id")
        // 1500 + 800 + 200 = 2500, which matches the total_amount sent with the voucher.
        val items = JSONArray(listOf("12" to 1500, "34" to 800, "56" to 200).map { JSONObject().put("number", it.first).put("amount", it.second) })
        backend("add_voucher", mapOf("sub_user_id" to sub, "parent_user_id" to user, "total_amount" to 2500, "session_id" to time, "items" to items))
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("selected_date", today).putInt("selected_time_id", time).commit()
        AppState.setAppContext(ctx)
        BrokerStore.clearAll()

        val scenario = ActivityScenario.launch<OverviewActivity>(Intent(ctx, OverviewActivity::class.java))
        // No break yet: all stays left (2500). A break of 500 keeps 500 / 500 / 200 (1200) left, 12=1000 and 34=300 (1300) right.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2500").fetchSemanticsNodes().isNotEmpty() }
        // The break field is found as the one node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("500")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1000").fetchSemanticsNodes().isNotEmpty() }
        // The break is stored per date and per time id, with the id given as a string.
        assertEquals(500, SellerPrefs.getBreakAmount1ForDateTime(ctx, today, "$time"))
        compose.onNodeWithText("300").assertExists()
        compose.onNodeWithText("1300").assertExists()
        compose.onNodeWithText("1200").assertExists()

        compose.onNodeWithText("တင်ကွက် ပို့မည်").performClick()
        compose.waitForIdle()
        // The submitted totals are exactly the right table: 12=1000 and 34=300.
        assertEquals(mapOf("12" to 1000, "34" to 300), BrokerStore.getSubmittedTotals("$time", today))
        scenario.onActivity { assertEquals(BrokerListActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
        compose.onNodeWithText("1000").assertDoesNotExist()
        compose.onNodeWithText("1300").assertDoesNotExist()
        compose.onNodeWithText("0").assertExists()
    }

    @Test
    fun splitRule() {
        val totals = listOf("12" to 1500, "34" to 300)
        // splitByBreak takes the totals, the amounts already submitted and the break. A break of 0
        // keeps everything on the left. With a break of 1000, 12's 1500 splits into 1000 left and
        // 500 right, while 34's 300 fits. Submitted amounts come off first, so 1500 - 500 = 1000
        // and 300 - 100 = 200 both fit and nothing goes right.
        assertEquals(totals to emptyList<Pair<String, Int>>(), splitByBreak(totals, emptyMap(), 0))
        assertEquals(listOf("12" to 1000, "34" to 300) to listOf("12" to 500), splitByBreak(totals, emptyMap(), 1000))
        assertEquals(listOf("12" to 1000, "34" to 200) to emptyList<Pair<String, Int>>(),
            splitByBreak(totals, mapOf("12" to 500, "34" to 100), 1000))
    }
}
