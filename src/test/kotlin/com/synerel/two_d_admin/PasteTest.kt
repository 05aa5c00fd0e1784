package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.utils.CopyLogic
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasteTest {
    @Before fun setUp() = freshBackend()

    private fun items(line: String) = CopyLogic.parse(line).rawItems.map { "${it.number}=${it.amount}" }

    @Test fun lineForms() {
        assertEquals(listOf("12=500"), items("12 500"))
        assertEquals(listOf("12=500"), items("12=500"))
        assertEquals(listOf("12=500"), items("12-500"))
        assertEquals(listOf("12=500"), items("12/500"))
        assertEquals(listOf("12=50", "34=50"), items("12/34 50"))
        assertEquals(listOf("12=100", "21=100"), items("12R100"))
        assertEquals(listOf("12=100", "21=50"), items("12 R 100/50"))
        assertEquals(listOf("12=100", "21=50"), items("12 100/50"))
        assertEquals(listOf("12=500"), items("၁၂ ၅၀၀"))
        assertEquals((30..39).map { "$it=10" }, items("3 ထိပ် 10"))
        assertEquals(listOf("13=5", "31=5", "14=5", "41=5", "23=5", "32=5", "24=5", "42=5"), items("12/34 အကပ် 5"))
        val all = CopyLogic.parse("12 500\nပါဝါ 100")
        assertEquals(listOf(2, 11, 1500), listOf(all.successfulItems.size, all.rawItems.size, all.totalAmount))
    }

    @Test fun infoAndInvalidLines() {
        val r = CopyLogic.parse("Ko Ko\n\n12.5.2025\nTotal 5000\n123 500\n12\n12 abc 500\nထိပ် 12 500\n12 500")
        assertEquals(listOf("Ko Ko", "", "12.5.2025", "Total 5000"), r.infoLines)
        assertEquals(listOf("123 500", "12", "12 abc 500", "ထိပ် 12 500"), r.invalidLines)
        assertEquals(listOf("12 500"), r.successfulItems)
    }

    @Test fun confirmPostsOneVoucher() {
        val (parent, sub) = seedSubUser()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(ctx, ClipboardConfirmationActivity::class.java)
            .putExtra("parse_result", CopyLogic.parse("12 500\n34R100"))
            .putExtra("sub_user_id", sub).putExtra("sub_user_name", "mgmg").putExtra("parent_user_id", parent)
            .putExtra("session_id", 1).putExtra("session_name", "12:00 PM")
        ActivityScenario.launch<ClipboardConfirmationActivity>(intent).use { sc ->
            lateinit var a: ClipboardConfirmationActivity
            sc.onActivity { a = it; it.findViewById<Button>(R.id.btnConfirm).performClick() }
            idleUntil { a.isFinishing }
        }
        val voucher = backend("get_vouchers", mapOf("sub_user_id" to sub), get = true).getJSONArray("data").getJSONObject(0)
        assertEquals(700, voucher.getInt("total_amount"))
        assertEquals(3, backend("get_voucher_items", mapOf("voucher_id" to voucher.getInt("id")), get = true).getJSONArray("data").length())
    }
}
