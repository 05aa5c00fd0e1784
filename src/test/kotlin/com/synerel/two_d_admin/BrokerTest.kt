/*
 * Drives the broker screens over BrokerStore records for today and time id "7", which setUp
 * selects in AdminPrefs before clearing the store. The first test walks the broker list, a
 * broker's page and one record's details, then shares and deletes that record from its long-press
 * menu. The second deletes a broker and a record and checks that the remaining rows still open
 * their own broker and record. Under Robolectric a startActivity call only records the intent, so
 * each next screen is read from the shadow's nextStartedActivity and launched by hand.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BrokerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val today = LocalDate.now().toString()

    @Before fun setUp() {
        // Time id 7 matches the "7" that the submissions are stored under.
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("selected_date", today).putInt("selected_time_id", 7).commit()
        AppState.setAppContext(ctx)
        BrokerStore.clearAll()
    }

    @Test
    fun brokerListPageDetailsShareAndDelete() {
        BrokerStore.addBroker("Broker 1")
        // One record of 1000 + 300, shown with a thousands separator as 1,300.
        BrokerStore.addSubmission("Broker 1", today, "7", listOf("12" to 1000, "34" to 300))

        var next: Intent? = null
        // use closes the scenario when the block ends, before the captured intent is launched.
        ActivityScenario.launch<BrokerListActivity>(Intent(ctx, BrokerListActivity::class.java)).use { sc ->
            compose.onNodeWithText("စုစုပေါင်း 1,300").assertExists()
            compose.onNodeWithText("Broker 1").performTouchInput { click() }
            sc.onActivity { next = shadowOf(it).nextStartedActivity }
        }
        assertEquals("Broker 1", next!!.getStringExtra("brokerName"))

        ActivityScenario.launch<BrokerPageActivity>(next).use { sc ->
            compose.onNodeWithText(" Total 1,300").performTouchInput { click() }
            sc.onActivity { next = shadowOf(it).nextStartedActivity }
            // The details screen is launched as a plain Activity, with its class taken from the
            // captured intent.
            ActivityScenario.launch<android.app.Activity>(next).use {
                compose.onNodeWithText("1,000").assertExists()
                compose.onNodeWithText("1,300").assertExists()
            }
            // Record rows are labelled " Total " followed by the total, and the leading space is
            // part of the text that must match.
            compose.onNodeWithText(" Total 1,300").performTouchInput { longClick() }
            compose.onNodeWithText("ပေးပို့မယ်").performClick()
            sc.onActivity { next = shadowOf(it).nextStartedActivity }
            // The share item's started intent wraps the share intent under EXTRA_INTENT, and that
            // intent's text must include "12 1000".
            assertTrue(next!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("12 1000"))
            compose.onNodeWithText(" Total 1,300").performTouchInput { longClick() }
            compose.onNodeWithText("ပယ်ဖျက်မယ်").performClick()
            compose.onNodeWithText(" Total 1,300").assertDoesNotExist()
        }
        // Deleting the record must empty the store's totals for today and "7".
        assertEquals(emptyMap<String, Int>(), BrokerStore.getSubmittedTotals("7", today))
    }

    @Test
    fun afterADeleteEachRowOpensItsOwnBrokerOrRecordAndTheBrokerStaysGone() {
        listOf("Broker 1", "Broker 2").forEach(BrokerStore::addBroker)
        BrokerStore.addSubmission("Broker 1", today, "7", listOf("12" to 100))
        BrokerStore.addSubmission("Broker 2", today, "7", listOf("34" to 200))

        var next: Intent? = null
        ActivityScenario.launch<BrokerListActivity>(Intent(ctx, BrokerListActivity::class.java)).use { sc ->
            compose.onNodeWithText("Broker 1").performTouchInput { longClick() }
            compose.onNodeWithText("ဖျက်မည်").performClick()
            // After Broker 1's row is removed, a click on Broker 2 must still open Broker 2.
            compose.onNodeWithText("Broker 2").performTouchInput { click() }
            sc.onActivity { next = shadowOf(it).nextStartedActivity }
        }
        assertEquals("Broker 2", next!!.getStringExtra("brokerName"))
        BrokerStore.forceReload()
        assertEquals(listOf("Broker 2"), BrokerStore.getBrokers())

        BrokerStore.addSubmission("Broker 2", today, "7", listOf("56" to 300))
        // first and second are the first two records for today and "7", and their totals pick out
        // the rows below.
        val (first, second) = BrokerStore.getAllRecordsForDateSession(today, "7")
        ActivityScenario.launch<BrokerPageActivity>(Intent(ctx, BrokerPageActivity::class.java).putExtra("brokerName", "Broker 2")).use { sc ->
            compose.onNodeWithText(" Total ${first.total}").performTouchInput { longClick() }
            compose.onNodeWithText("ပယ်ဖျက်မယ်").performClick()
            compose.onNodeWithText(" Total ${second.total}").performTouchInput { click() }
            sc.onActivity { next = shadowOf(it).nextStartedActivity }
        }
        // The click on the remaining row must carry that record's id.
        assertEquals(second.id, next!!.getStringExtra("id"))
    }
}
