/*
 * Provides seedVoucher for other tests and checks one sub-user's voucher list: listing, opening a
 * voucher, starting to add to it, and deleting another. seedVoucher posts its items as a JSON
 * string with session 0 and an empty session name. It returns the backend's voucher_id, which the
 * test compares with what the screens pass on.
 */
package com.synerel.two_d_admin

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Posts a voucher the way keypad.AdminKeypadActivity does (no session); returns its id. */
internal fun seedVoucher(parent: Int, sub: Int, vararg items: Pair<String, Int>): Int {
    // The items become a JSON array string of objects with number and amount.
    val json = JSONArray(items.map { JSONObject().put("number", it.first).put("amount", it.second) }).toString()
    // The total is the sum of the items, so ("12" to 500, "21" to 300) sends 800.
    return backend("add_voucher", mapOf("sub_user_id" to sub, "parent_user_id" to parent, "total_amount" to items.sumOf { it.second },
        "session_id" to 0, "session_name" to "", "items" to json)).getInt("voucher_id")
}

@RunWith(RobolectricTestRunner::class)
class SubUserVouchersTest {
    @Before fun setUp() = freshBackend()

    @Test fun listOpenAddAndDelete() {
        val (parent, sub) = seedSubUser()
        val first = seedVoucher(parent, sub, "12" to 500, "21" to 300)
        seedVoucher(parent, sub, "05" to 100)
        val intent = Intent(ApplicationProvider.getApplicationContext(), AdminSubUserVouchersActivity::class.java)
            .putExtra("sub_user_id", sub).putExtra("sub_user_name", "mgmg").putExtra("parent_user_id", parent)
        val list = Robolectric.buildActivity(AdminSubUserVouchersActivity::class.java, intent).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for both rows and for the second voucher's two-digit label.
        idleUntil { rv.adapter?.itemCount == 2 && shownTexts(list).contains("ဘောင်ချာ #02") }
        // The first voucher's total: 500 + 300.
        assertTrue(shownTexts(list).contains("800 Ks"))

        // Position 0 holds the first voucher, as the checks on the detail screen confirm.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The detail screen is built from the intent the row click started.
        val detail = Robolectric.buildActivity(AdminVoucherDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        idleUntil { shownTexts(detail).contains("စုစုပေါင်း: 800 Ks") }
        assertTrue(shownTexts(detail).contains("12\n500\n21\n300"))
        detail.findViewById<View>(R.id.fabAdd).performClick()
        val keypad = shadowOf(detail).nextStartedActivity
        // The keypad is told to add to the open voucher, and which voucher that is.
        assertTrue(keypad.getBooleanExtra("is_add_to_voucher", false))
        assertEquals(first, keypad.getIntExtra("voucher_id", 0))

        shownTexts(list)
        // Deletes the row at position 1, the voucher of 100.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rv.adapter?.itemCount == 1 }
        val left = backend("get_vouchers", mapOf("sub_user_id" to sub), get = true).getJSONArray("data")
        // Only the first voucher remains on the backend.
        assertEquals(listOf(first), (0 until left.length()).map { left.getJSONObject(it).getInt("id") })
    }
}
