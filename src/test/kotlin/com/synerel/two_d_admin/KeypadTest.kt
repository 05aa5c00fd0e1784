/*
 * Tests bet entry on two keypad activities and the expandToEntries rules behind both. The Compose
 * keypad.AdminKeypadActivity is opened with sub-user, parent and session extras, and is driven by
 * tapping nodes tagged "key_" plus the key name. The view-based AdminKeypadActivity is driven
 * through its buttons. The UI tests read the total and number display, then query the saved
 * vouchers and items back. The rule tests call expandToEntries directly, going through kw when
 * only the numbers matter.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.keypad.AdminKeypadActivity
import com.synerel.two_d_admin.keypad.expandToEntries
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Seeds one user with one sub-user on the stand-in; returns (parent id, sub-user id). */
fun seedSubUser(): Pair<Int, Int> {
    val parent = backend("add_user", mapOf("username" to "aung", "password" to "p", "commission" to 10, "compensation" to 80, "is_active" to 1)).getInt("id")
    // The pair is (parent id, sub-user id), which is the order open reads it in.
    return parent to backend("add_sub_user", mapOf("parent_user_id" to parent, "username" to "mgmg", "commission_rate" to 5)).getInt("id")
}

@RunWith(RobolectricTestRunner::class)
class KeypadTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshBackend()

    /**
     * The default ids 3 and 7 are used only by the test that saves nothing.
     */
    private fun open(ids: Pair<Int, Int> = 3 to 7): ActivityScenario<AdminKeypadActivity> {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(ctx, AdminKeypadActivity::class.java)
            .putExtra("sub_user_id", ids.second).putExtra("sub_user_name", "mgmg").putExtra("parent_user_id", ids.first)
            .putExtra("session_id", 1).putExtra("session_name", "12:00 PM")
        return ActivityScenario.launch(intent)
    }

    private fun keys(vararg k: String) = k.forEach { compose.onNodeWithTag("key_$it").performClick() }

    /**
     * kw passes no reverse amount, turns both reverse flags off and keeps only the numbers.
     */
    private fun kw(keyword: String, number: String = "", amount: Int = 100) =
        expandToEntries(number, keyword, amount, 0, false, false).map { it.first }

    @Test fun typedBetsAreSavedAsOneVoucher() {
        val ids = seedSubUser()
        open(ids).use { sc ->
            keys("1", "2", "5", "0", "0", "OK")                           // 12 = 500
            // 500, plus 100 on 34 and 200 on its mirror 43, makes the 800 total.
            keys("3", "4", "R", "1", "0", "0", "/", "2", "0", "0", "OK")  // 34 R 100/200
            compose.onNodeWithTag("total").assertTextEquals("စုစုပေါင်း - 800")
            lateinit var a: AdminKeypadActivity
            sc.onActivity { a = it }
            // Save is tapped twice, yet exactly one voucher must be stored.
            compose.onNodeWithText("သိမ်းမည်").performClick().performClick()
            idleUntil { a.isFinishing }
        }
        val vouchers = backend("get_vouchers", mapOf("sub_user_id" to ids.second), get = true).getJSONArray("data")
        assertEquals(1, vouchers.length())
        val voucher = vouchers.getJSONObject(0)
        assertEquals(800, voucher.getInt("total_amount"))
        val items = backend("get_voucher_items", mapOf("voucher_id" to voucher.getInt("id")), get = true).getJSONArray("data")
        assertEquals(listOf("12=500", "34=100", "43=200"),
            (0 until items.length()).map { items.getJSONObject(it).let { o -> o.getString("number") + "=" + o.getInt("amount") } })
    }

    @Test fun okOnEmptyOrIncompleteInputAddsNothing() {
        open().use {
            // OK with no digits adds nothing; with one digit the entry is incomplete, so nothing
            // is added and the digit stays shown.
            keys("OK", "1", "OK")
            compose.onNodeWithTag("total").assertTextEquals("စုစုပေါင်း - 0")
            compose.onNodeWithTag("number_display").assertTextEquals("1")
        }
    }

    @Test fun plainAndReverseBets() {
        // With reverse on but the last flag off, 21 gets the main amount; with that flag on, as in
        // the check after next, 21 gets the reverse amount 50. A double such as 55 has no separate
        // mirror, and a one-digit number or a zero amount gives nothing.
        assertEquals(listOf("12" to 100), expandToEntries("12", null, 100, 0, false, false))
        assertEquals(listOf("12" to 100, "21" to 100), expandToEntries("12", null, 100, 0, true, false))
        assertEquals(listOf("12" to 100, "21" to 50), expandToEntries("12", null, 100, 50, true, true))
        assertEquals(listOf("55" to 100), expandToEntries("55", null, 100, 0, true, false))
        assertEquals(emptyList<Pair<String, Int>>(), expandToEntries("1", null, 100, 0, false, false))
        assertEquals(emptyList<Pair<String, Int>>(), expandToEntries("12", null, 0, 0, false, false))
    }

    @Test fun oneDigitKeywords() {
        assertEquals((30..39).map { "$it" }, kw("ထိပ်", "3"))
        assertEquals((0..9).map { "${it}3" }, kw("နောက်", "3"))
        // The digits of each listed number sum to 5 or 15.
        assertEquals(listOf("05", "14", "23", "32", "41", "50", "69", "78", "87", "96"), kw("ဘရိတ်", "5"))
        // 19 is the ten numbers starting with 7 plus the ten ending with 7, counting 77 once.
        assertEquals(19, kw("အပါ", "7").size)
        assertEquals(listOf("03", "23", "43", "63", "83"), kw("စုံရှေ့ကပ်", "3"))
        assertEquals(listOf("31", "33", "35", "37", "39"), kw("မနောက်ကပ်", "3"))
        // Even tens digits with 2 last, and 2 first with even units, counting 22 once: 9 numbers.
        assertEquals(listOf("02", "20", "22", "24", "26", "28", "42", "62", "82"), kw("စုံရှေ့နောက်", "2"))
        // A two-digit number for a one-digit keyword, or a zero amount, yields nothing.
        assertEquals(emptyList<String>(), kw("ထိပ်", "12"))
        assertEquals(emptyList<String>(), kw("ထိပ်", "3", amount = 0))
    }

    @Test fun groupKeywords() {
        assertEquals(listOf("05", "50", "16", "61", "27", "72", "38", "83", "49", "94"), kw("ပါဝါ"))
        assertEquals(listOf("07", "70", "18", "81", "24", "42", "35", "53", "69", "96"), kw("နက္ခတ်"))
        // Each digit is followed by the next one, with 9 wrapping to 0 in 09.
        assertEquals(listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09"), kw("ကို"))
        assertEquals(20, kw("ညီကို").toSet().size)
        assertEquals(listOf("00", "22", "44", "66", "88"), kw("စုံပူး"))
        assertEquals(listOf("11", "33", "55", "77", "99"), kw("မပူး"))
        // All 25 numbers with an odd tens digit and an even units digit must be in the list.
        assertEquals(25, kw("မစုံ").count { (it[0] - '0') % 2 == 1 && (it[1] - '0') % 2 == 0 })
    }

    @Test fun multiDigitKeywords() {
        // Every ordered pair of distinct digits of 123 gives 3 × 2 = 6; the next keyword adds the
        // doubles, giving 2 × 2 = 4.
        assertEquals(listOf("12", "13", "21", "23", "31", "32"), kw("ခွေ", "123"))
        assertEquals(listOf("11", "12", "21", "22"), kw("ခွေပူး", "12"))
        // Each digit of 12 is paired with each digit of 34 in both orders: 2 × 2 × 2 = 8.
        assertEquals(listOf("13", "31", "14", "41", "23", "32", "24", "42"), kw("အကပ်", "12/34"))
        assertEquals(emptyList<String>(), kw("ခွေ", "1"))
    }

    @Test fun twoStepKeypadPostsOneVoucherOnADoubleTap() {
        val ids = seedSubUser()
        val intent = Intent(ApplicationProvider.getApplicationContext(), com.synerel.two_d_admin.AdminKeypadActivity::class.java).putExtra("sub_user_id", ids.second)
        val a = Robolectric.buildActivity(com.synerel.two_d_admin.AdminKeypadActivity::class.java, intent).setup().get()
        // The keys 1, 2, =, 5, 0, 0 and Enter enter 12 = 500, and then Save is pressed twice.
        listOf(R.id.btn1, R.id.btn2, R.id.btnEqual, R.id.btn5, R.id.btn0, R.id.btn0, R.id.btnEnter, R.id.btnSave, R.id.btnSave)
            .map { a.findViewById<Button>(it) }.forEach { if (it.isEnabled) it.performClick() } // a disabled button takes no tap
        idleUntil { a.isFinishing }
        val vouchers = backend("get_vouchers", mapOf("sub_user_id" to ids.second), get = true).getJSONArray("data")
        // Only one 500 voucher may result from the two Save taps.
        assertEquals(listOf(500), (0 until vouchers.length()).map { vouchers.getJSONObject(it).getInt("total_amount") })
    }
}
