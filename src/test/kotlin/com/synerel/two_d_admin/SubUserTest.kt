/*
 * Checks the commission rate rule in AdminAddSubUserActivity and that a saved sub-user appears in
 * AdminSubUserListActivity with its rate. It then checks that the list requests today's date as
 * ISO text.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserTest {
    @Before fun setUp() = freshBackend()

    @Test
    fun addsSubUserWithValidRateOnly() {
        backend("add_user", mapOf("username" to "aung", "password" to "1234", "commission" to 10, "compensation" to 85, "is_active" to 1))
        // The parent id is read back from the user list rather than from add_user's reply, taking
        // the first user listed.
        val parentId = backend("get_users", get = true).getJSONArray("data").getJSONObject(0).getInt("id")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(ctx, AdminAddSubUserActivity::class.java)
            .putExtra("parent_user_id", parentId).putExtra("parent_user_name", "aung")
        val a = Robolectric.buildActivity(AdminAddSubUserActivity::class.java, intent).setup().get()
        val rate = a.findViewById<EditText>(R.id.etCommissionRate)
        val save = a.findViewById<Button>(R.id.btnSave)
        a.findViewById<EditText>(R.id.etUsername).setText("ko")
        // An empty rate and 101 both fall outside 0 to 100, and both get the same toast.
        for (bad in listOf("", "101")) {
            rate.setText(bad)
            save.performClick()
            assertEquals("ကော်မရှင် 0 မှ 100 အတွင်းထည့်ပါ", ShadowToast.getTextOfLatestToast())
        }
        rate.setText("15")
        save.performClick()
        // A valid rate saves and finishes the screen.
        idleUntil { a.isFinishing }

        val listIntent = Intent(ctx, AdminSubUserListActivity::class.java)
            .putExtra("parent_user_id", parentId).putExtra("parent_user_name", "aung")
        val listActivity = Robolectric.buildActivity(AdminSubUserListActivity::class.java, listIntent).setup().get()
        val rv = listActivity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits on the adapter count, because the list loads asynchronously.
        idleUntil { (rv.adapter?.itemCount ?: 0) == 1 }
        val shown = shownTexts(listActivity)
        // The shown text is the failure message, so a failing run prints what the list displayed.
        assertTrue(shown, "ko" in shown && "15%" in shown)
    }

    @Test fun todayIsSentInLatinDigits() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AdminSubUserListActivity::class.java).putExtra("parent_user_id", 1)
        // dateSentTo returns the date the list sent to get_sub_users.php. LocalDate.toString is
        // yyyy-MM-dd in ASCII digits.
        assertEquals(java.time.LocalDate.now().toString(), dateSentTo("get_sub_users.php") { Robolectric.buildActivity(AdminSubUserListActivity::class.java, intent).setup() })
    }
}
