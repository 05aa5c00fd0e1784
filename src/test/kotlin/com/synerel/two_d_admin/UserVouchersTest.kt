/*
 * Checks that UserVouchersActivity lists a user's vouchers with their totals and that a tapped row
 * opens a detail screen listing each bet line and the total. It also checks that the date sent to
 * get_user_all_vouchers.php uses Latin digits while the default locale uses Myanmar digits. The
 * detail activity is built from the intent the list activity recorded, so the two screens are
 * tested in sequence.
 */
package com.synerel.two_d_admin

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserVouchersTest {
    @Before fun setUp() = freshBackend()

    @Test fun listAndDetail() {
        val (parent, sub) = seedSubUser()
        // One voucher with two lines: 500 + 250 = 750, the total expected below.
        seedVoucher(parent, sub, "12" to 500, "34" to 250)
        val intent = Intent(ApplicationProvider.getApplicationContext(), UserVouchersActivity::class.java)
            .putExtra("user_id", parent).putExtra("user_name", "aung")
        val list = Robolectric.buildActivity(UserVouchersActivity::class.java, intent).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { rv.adapter?.itemCount == 1 }
        // The trailing newline makes this match a whole TextView text, not just a prefix of one.
        assertTrue(shownTexts(list).contains("mgmg\n"))
        assertTrue(shownTexts(list).contains("750 Ks"))

        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = Robolectric.buildActivity(UserVoucherDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Waits for the detail fetch to finish, since the total appears only after the detail data
        // has arrived.
        idleUntil { shownTexts(detail).contains("စုစုပေါင်း: 750 Ks") }
        assertTrue(shownTexts(detail).contains("mgmg - ဘောင်ချာ #1\n"))
        // Lines appear in their stored order, each number followed by its amount.
        assertTrue(shownTexts(detail).contains("12\n500\n34\n250"))
    }

    @Test fun todayIsSentInLatinDigits() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), UserVouchersActivity::class.java).putExtra("user_id", 1)
        // LocalDate.toString() is ISO yyyy-MM-dd in ASCII digits regardless of locale, so any
        // Myanmar digit in the sent query fails the comparison.
        assertEquals(java.time.LocalDate.now().toString(), dateSentTo("get_user_all_vouchers.php") { Robolectric.buildActivity(UserVouchersActivity::class.java, intent).setup() })
    }
}
