/*
 * Checks the number tables for one sub-user, and for a user across all its sub-users: the shown
 * rows, the totals and the tab-separated text copied to the clipboard. Both screens use the views
 * tvTotal and btnCopy, so showAndCopy can open either. A second test checks that each screen sends
 * today's date as ISO text.
 */
package com.synerel.two_d_admin

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumbersTest {
    @Before fun setUp() = freshBackend()

    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** Opens [cls] with [intent], waits for the total and copies the table; returns (screen, clipboard). */
    private fun <T : AppCompatActivity> showAndCopy(cls: Class<T>, intent: Intent, total: String): Pair<String, String> {
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        // The total text ends like "1,000 Ks". Polling for it waits until the table has loaded
        // before the copy.
        idleUntil { a.findViewById<TextView>(R.id.tvTotal).text.endsWith("$total Ks") }
        a.findViewById<View>(R.id.btnCopy).performClick()
        return shownTexts(a) to ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    }

    @Test fun subUserAndUserNumbers() {
        val (parent, sub) = seedSubUser()
        val sub2 = backend("add_sub_user", mapOf("parent_user_id" to parent, "username" to "koko", "commission_rate" to 5)).getInt("id")
        // Two vouchers for the sub-user mgmg both include 12: 500 + 200 give 700. With 21=300, the
        // sub-user total is 1,000.
        seedVoucher(parent, sub, "12" to 500, "21" to 300)
        seedVoucher(parent, sub, "12" to 200)
        // koko's 05=100 appears only in the user view, bringing that total to 1,100.
        seedVoucher(parent, sub2, "05" to 100)

        val (screen, clip) = showAndCopy(AdminSubUserNumbersActivity::class.java, Intent(ctx, AdminSubUserNumbersActivity::class.java)
            .putExtra("sub_user_id", sub).putExtra("sub_user_name", "mgmg"), "1,000")
        // Each row shows an index, a number and an amount, in number order.
        assertTrue(screen.contains("1\n12\n700\n2\n21\n300\n"))
        // The copy starts with the sub-user name, puts tabs between fields and ends with the
        // total.
        assertTrue(clip.startsWith("mgmg") && clip.contains("1\t12\t700\n2\t21\t300\n") && clip.endsWith(": 1,000 Ks"))

        val (userScreen, userClip) = showAndCopy(UserNumbersActivity::class.java, Intent(ctx, UserNumbersActivity::class.java)
            .putExtra("user_id", parent).putExtra("user_name", "aung"), "1,100")
        // The user's rows merge both sub-users, giving 05, 12 and 21.
        assertTrue(userScreen.contains("1\n05\n100\n2\n12\n700\n"))
        assertTrue(userClip.contains("1\t05\t100\n2\t12\t700\n3\t21\t300\n") && userClip.endsWith(": 1,100 Ks"))
    }

    @Test fun todayIsSentInLatinDigits() {
        val today = java.time.LocalDate.now().toString()
        // LocalDate.toString gives yyyy-MM-dd in ASCII digits, so this check fails if the screen
        // formats the date with locale digits.
        assertEquals(today, dateSentTo("get_combined_numbers.php") {
            Robolectric.buildActivity(AdminSubUserNumbersActivity::class.java, Intent(ctx, AdminSubUserNumbersActivity::class.java).putExtra("sub_user_id", 1)).setup() })
        assertEquals(today, dateSentTo("get_user_all_numbers.php") {
            Robolectric.buildActivity(UserNumbersActivity::class.java, Intent(ctx, UserNumbersActivity::class.java).putExtra("user_id", 1)).setup() })
    }
}
