/*
 * Checks that ClosedNumbersActivity accepts only two-digit numbers for the date and session held
 * in AdminPrefs. It also checks that an accepted number reaches the backend under that date and
 * session.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NumberListTest {
    @Before fun setUp() = freshBackend()

    @Test
    fun addsOnlyTwoDigitNumbers() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The activity takes its date and session from these prefs, and the same values query the
        // backend below.
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("selected_date", "2025-01-02").putInt("selected_time_id", 1).commit()
        val a = Robolectric.buildActivity(ClosedNumbersActivity::class.java, Intent(ctx, ClosedNumbersActivity::class.java)).setup().get()
        val et = a.findViewById<EditText>(R.id.etNumber)
        val add = a.findViewById<Button>(R.id.btnAdd)
        // The empty view appears once the first load finishes with no closed numbers.
        idleUntil { a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

        // A number that is too short and one that is too long are both refused with the same
        // toast.
        for (bad in listOf("5", "123")) {
            et.setText(bad)
            add.performClick()
            assertEquals("ဂဏန်း ၂ လုံးထည့်ပါ (00-99)", ShadowToast.getTextOfLatestToast())
        }
        et.setText("07")
        add.performClick()
        // The field clears after a successful save.
        idleUntil { et.text.isEmpty() }
        val saved = backend("get_closed_numbers", mapOf("date" to "2025-01-02", "session_id" to 1), get = true)
        // The leading zero survives, because the number is stored as the string "07".
        assertEquals("[\"07\"]", saved.getJSONArray("data").toString())
    }
}
