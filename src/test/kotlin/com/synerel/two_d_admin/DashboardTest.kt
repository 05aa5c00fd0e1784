/*
 * Checks the AdminActivity dashboard against one seeded voucher, and checks that a destroyed
 * dashboard leaves no refresh pending. The first test idles until the sales total and time status
 * show. It then checks commission, net, the selected time label and the time list saved as JSON
 * under "time_list" in AdminPrefs. The second test runs the activity through its whole lifecycle
 * and advances the main looper by 11 seconds.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before fun setUp() = freshBackend()

    @Test
    fun showsTotalsOfTheDayAndStoresTimeList() {
        // This uses the same yyyy-MM-dd form as the date sent with the voucher.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val timeId = backend("add_time", mapOf("time" to "12:01 PM", "commission" to 10, "ratio" to 80)).getInt("id")
        val userId = backend("add_user", mapOf("username" to "agent1", "password" to "pass1", "commission" to 10)).getInt("id")
        val subId = backend("add_sub_user", mapOf("parent_user_id" to userId, "username" to "b1", "commission_rate" to 5)).getInt("id")
        backend("add_voucher", mapOf("sub_user_id" to subId, "session_id" to timeId, "date" to today,
            "items" to """[{"number":"12","amount":1000},{"number":"21","amount":500}]"""))

        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val total = a.findViewById<TextView>(R.id.tvTotalSales)
        idleUntil { total.text.toString() == "1,500 ကျပ်" && a.findViewById<TextView>(R.id.tvTimeStatus).text.isNotEmpty() }
        // 150 is 10 % of the 1,000 + 500 sold, and 1,350 is 1,500 - 150.
        assertEquals("150 ကျပ်", a.findViewById<TextView>(R.id.tvCommission).text.toString())
        assertEquals("1,350 ကျပ်", a.findViewById<TextView>(R.id.tvNetAmt).text.toString())
        assertEquals("(12:01 PM)", a.findViewById<TextView>(R.id.tvSelectedTime).text.toString())

        // The "[]" default keeps JSONArray parsing from failing when nothing was saved.
        val stored = JSONArray(a.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getString("time_list", "[]"))
        assertEquals(1, stored.length())
        assertEquals(timeId, stored.getJSONObject(0).getInt("id"))
        assertEquals(80, stored.getJSONObject(0).getInt("ratio"))
    }

    @Test
    fun leavingTheDashboardStopsItsRefresh() {
        Robolectric.buildActivity(AdminActivity::class.java).setup().pause().stop().destroy()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(11))
        // The check passes only when no task waits beyond the current uptime, so a refresh still
        // posted after destroy would fail it.
        assertTrue(looper.nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis())
    }
}
