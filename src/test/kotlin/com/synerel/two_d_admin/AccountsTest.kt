/*
 * Seeds one sales time, two users each with one sub-user and one voucher, and a winning number,
 * then checks the per-user figures on the accounts screen. seedAccounts also writes the selected
 * date and time id into AdminPrefs, hands the context to AppState and clears BrokerStore, so the
 * screen launched next reads only this seed. The test waits up to ten seconds for a's result
 * before it checks the other texts.
 */
package com.synerel.two_d_admin

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The vouchers' date: today, or the next Monday on a weekend (the weekly screens show that week). */
val DAY: String = LocalDate.now().let { if (it.dayOfWeek.value > 5) it.plusDays(8L - it.dayOfWeek.value) else it }.toString()

/** Time 1 (10 %, x80); user a (10 %) bets 12=100, 34=200; user b (5 %) bets 12=50; 12 wins; DAY and time 1 selected. */
fun seedAccounts(): Context {
    // The fixed ids used below (user i + 1, sub-user i + 1, session 1) assume that numbering
    // starts at 1 after this reset.
    freshBackend()
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    backend("add_time", mapOf("time" to "မနက်", "commission" to 10, "ratio" to 80))
    listOf("a" to 10, "b" to 5).forEachIndexed { i, (name, rate) ->
        backend("add_user", mapOf("username" to name, "password" to "1", "commission" to rate))
        backend("add_sub_user", mapOf("parent_user_id" to i + 1, "username" to "$name-1", "commission_rate" to 0))
    }
    // Each JSON list goes to the sub-user at the same index: a's items sum to 300 and b's to 50.
    val items = listOf("""[{"number":"12","amount":100},{"number":"34","amount":200}]""", """[{"number":"12","amount":50}]""")
    items.forEachIndexed { i, json ->
        backend("add_voucher", mapOf("sub_user_id" to i + 1, "parent_user_id" to i + 1, "total_amount" to 0,
            "session_id" to 1, "session_name" to "မနက်", "items" to json, "date" to DAY))
    }
    backend("save_winning_number", mapOf("date" to DAY, "session_id" to 1, "number" to "12"))
    // commit() writes at once, so the selection is stored before any activity reads it.
    ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("selected_date", DAY).putInt("selected_time_id", 1).commit()
    AppState.setAppContext(ctx)
    BrokerStore.clearAll()
    return ctx
}

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsEachUsersSalesCommissionPayoutAndProfit() {
        seedAccounts()
        ActivityScenario.launch(AccountActivity::class.java)
        // a: 300 - 30 = 270, 100 x 80 = 8,000 paid -> -7,730; b: 50 - 2 = 48, 50 x 80 = 4,000 -> -3,952.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("-7,730").fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText fails unless exactly one node matches, so each of these texts must appear
        // once.
        listOf("a (10%)", "300", "270", "8,000", "b (5%)", "48", "4,000", "-3,952").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
