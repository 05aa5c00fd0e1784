/*
 * Tests CopyLogic.parse on single lines of pasted bets and on mixed text, then the full paste flow
 * from a sub-user row to a saved voucher. parse sorts text into info lines, invalid lines and
 * successful lines, and expands each successful line into raw items of number and amount. The flow
 * test pastes from the clipboard, fixes the invalid line in the dialog, and passes the ParseResult
 * to ClipboardConfirmationActivity. It then checks the voucher the backend holds.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.utils.CopyLogic
import com.synerel.two_d_admin.utils.ParseResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PasteTest {
    @Before fun setUp() = freshBackend()

    /**
     * Flattens the raw items into "number=amount" strings for comparison.
     */
    private fun items(line: String) = CopyLogic.parse(line).rawItems.map { "${it.number}=${it.amount}" }

    @Test fun lineForms() {
        // Space, equals, dash and slash all separate a number from its amount.
        assertEquals(listOf("12=500"), items("12 500"))
        assertEquals(listOf("12=500"), items("12=500"))
        assertEquals(listOf("12=500"), items("12-500"))
        assertEquals(listOf("12=500"), items("12/500"))
        // Numbers joined by a slash each get the one amount.
        assertEquals(listOf("12=50", "34=50"), items("12/34 50"))
        // R adds the reversed number with the same amount.
        assertEquals(listOf("12=100", "21=100"), items("12R100"))
        // With two amounts split by a slash, the first goes to the number and the second to its
        // reverse, with or without R.
        assertEquals(listOf("12=100", "21=50"), items("12 R 100/50"))
        assertEquals(listOf("12=100", "21=50"), items("12 100/50"))
        // Myanmar-script digits are read as the same numbers.
        assertEquals(listOf("12=500"), items("၁၂ ၅၀၀"))
        // The keyword after a single digit expands to the ten numbers that start with that digit.
        assertEquals((30..39).map { "$it=10" }, items("3 ထိပ် 10"))
        // The keyword crosses the digits of the two groups, {1,2} with {3,4}, and adds each
        // reverse. This gives eight numbers of 5 each.
        assertEquals(listOf("13=5", "31=5", "14=5", "41=5", "23=5", "32=5", "24=5", "42=5"), items("12/34 အကပ် 5"))
        val all = CopyLogic.parse("12 500\nပါဝါ 100")
        // Two lines succeed but give 11 items (1 plus 10), totalling 500 + 10 x 100 = 1500.
        assertEquals(listOf(2, 11, 1500), listOf(all.successfulItems.size, all.rawItems.size, all.totalAmount))
    }

    @Test fun infoAndInvalidLines() {
        val r = CopyLogic.parse("Ko Ko\n\n12.5.2025\nTotal 5000\n123 500\n12\n12 abc 500\nထိပ် 12 500\n12 500")
        // Text without a usable bet, blank lines included, is kept as info.
        assertEquals(listOf("Ko Ko", "", "12.5.2025", "Total 5000"), r.infoLines)
        // Lines that look like bets but fail are invalid: a three-digit number, a number without
        // an amount, a word in between, and a keyword before a two-digit number.
        assertEquals(listOf("123 500", "12", "12 abc 500", "ထိပ် 12 500"), r.invalidLines)
        assertEquals(listOf("12 500"), r.successfulItems)
    }

    /** The row's paste button: two good lines and a broken one, the broken one fixed in the dialog, then confirmed. */
    @Test fun pasteFixAndConfirmPostsOneVoucher() {
        val (parent, sub) = seedSubUser()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val listIntent = Intent(ctx, AdminSubUserListActivity::class.java).putExtra("parent_user_id", parent).putExtra("parent_user_name", "aung")
        lateinit var next: Intent
        ActivityScenario.launch<AdminSubUserListActivity>(listIntent).use { sc ->
            lateinit var a: AdminSubUserListActivity
            sc.onActivity { a = it }
            val rows = a.findViewById<RecyclerView>(R.id.recyclerView)
            // Forces a layout on each poll so the row's view exists. The wait counts child views,
            // not adapter items.
            idleUntil { rows.layout(0, 0, 1080, 1920); rows.childCount == 1 }
            (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("bets", "12 500\n34R100\n56 abc 100"))
            rows.getChildAt(0).findViewById<View>(R.id.btnPast).performClick()
            val dialog = ShadowDialog.getLatestDialog().window!!.decorView
            // Finds the first Button in the dialog that carries the given text.
            fun button(text: String) = ArrayList<View>().also { dialog.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { it is Button }
            button("PAST").performClick()
            // Searches depth-first for the first EditText in the dialog's view tree.
            fun walk(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
            val box = walk(dialog)!!
            // Only the invalid line is offered for editing.
            assertEquals("56 abc 100", box.text.toString())
            box.setText("56 100")
            // Confirming here starts the confirmation screen rather than posting the voucher.
            button("ထည့်မယ်").performClick()
            next = shadowOf(a).nextStartedActivity
        }
        // 500 + 200 + the fixed line's 100 = 800.
        assertEquals(800, (next.getSerializableExtra("parse_result") as ParseResult).totalAmount)
        ActivityScenario.launch<ClipboardConfirmationActivity>(next).use { sc ->
            lateinit var a: ClipboardConfirmationActivity
            sc.onActivity { a = it; it.findViewById<Button>(R.id.btnConfirm).performClick() }
            idleUntil { a.isFinishing }
        }
        val voucher = backend("get_vouchers", mapOf("sub_user_id" to sub), get = true).getJSONArray("data").getJSONObject(0)
        assertEquals(800, voucher.getInt("total_amount"))
        // Four items: 12, 34, 43 and 56.
        assertEquals(4, backend("get_voucher_items", mapOf("voucher_id" to voucher.getInt("id")), get = true).getJSONArray("data").length())
    }
}
