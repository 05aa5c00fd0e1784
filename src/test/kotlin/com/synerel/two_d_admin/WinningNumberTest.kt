/*
 * Checks WinningNumberActivity's add and delete flow: a number outside 00-99 is refused with a
 * toast, a valid one is saved to the backend and shown, and deleting it clears both. It also
 * checks the date query sent under a Burmese locale, and that WinningNumberStore does not report a
 * number while its delete request is still pending. Each test calls freshBackend itself instead of
 * using @Before. The flow runs through real dialogs: the FAB opens a list of sales times, then a
 * dialog with an EditText, then the positive button. Backend state is read back over HTTP with
 * saved() and compared with the adapter.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.store.WinningNumberStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WinningNumberTest {
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads what the backend holds for DAY, independently of what the activity shows.
     */
    private fun saved() = backend("get_winning_numbers", mapOf("date" to DAY), get = true).getJSONArray("data")

    /** fab -> pick the first sales time -> type [text] -> save. */
    private fun add(activity: WinningNumberActivity, text: String) {
        activity.findViewById<android.view.View>(R.id.fabAdd).performClick()
        // Picks the first sales time; only one is seeded, so this is always that time.
        dialog().listView.let { it.performItemClick(it, 0, 0) }
        (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(text)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper once, so the click posted by the dialog is handled before the
        // caller checks anything.
        idleUntil { true } // the dialog posts its button click
    }

    @Test
    fun addRefusesOutsideRangeThenAddsAndDeletesOnTheBackend() {
        freshBackend()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The only time on a fresh backend, so it gets id 1.
        backend("add_time", mapOf("time" to "မနက်", "commission" to 10, "ratio" to 80))
        // The date and the time list are stored before launch, so the activity works on DAY and
        // offers this time.
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("selected_date", DAY)
            .putString("time_list", backend("get_times", get = true).getJSONArray("data").toString()).commit()
        lateinit var a: WinningNumberActivity
        ActivityScenario.launch(WinningNumberActivity::class.java).onActivity { a = it }
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // A negative number is refused: the toast names the range, and nothing reaches the
        // backend.
        add(a, "-5")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(00-99)"))
        assertEquals(0, saved().length())

        add(a, "42")
        // Waits for both the backend and the adapter, since the save and the list refresh finish
        // asynchronously.
        idleUntil { saved().length() == 1 && list.adapter!!.itemCount == 1 }
        assertEquals("42", saved().getJSONObject(0).getString("number"))
        // measure(0, 0) passes UNSPECIFIED specs; the layout that follows makes the RecyclerView
        // create the row view read below.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals("42", list.getChildAt(0).findViewById<TextView>(R.id.tvNumber).text)

        list.getChildAt(0).findViewById<android.view.View>(R.id.btnDelete).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { saved().length() == 0 && list.adapter!!.itemCount == 0 }
    }

    @Test
    fun todayIsSentInLatinDigits() {
        freshBackend()
        assertEquals(java.time.LocalDate.now().toString(), dateSentTo("get_winning_numbers.php") { ActivityScenario.launch(WinningNumberActivity::class.java) })
    }

    @Test
    fun aNumberBeingDeletedIsNotReadBackFromTheServer() {
        freshBackend()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Seeds number 42 for session 1 of DAY directly, so the store starts with a value to
        // delete.
        backend("save_winning_number", mapOf("date" to DAY, "session_id" to 1, "number" to "42"))
        assertEquals("42", WinningNumberStore.getWinningNumber(ctx, DAY, "1"))
        val held = CountDownLatch(1)
        // Holds every save_winning_number.php request for up to 5 s, keeping the delete pending on
        // the server while the store is read.
        stubThrough({ ex, real -> if (ex.requestURI.path.endsWith("save_winning_number.php")) held.await(5, TimeUnit.SECONDS); real.handle(ex) }) {
            WinningNumberStore.deleteWinningNumber(ctx, DAY, "1")
            // While the server still holds 42, the store must answer empty rather than read the
            // number back.
            assertEquals("", WinningNumberStore.getWinningNumber(ctx, DAY, "1"))
            // Releases the held request; stubThrough then puts the normal handler back.
            held.countDown()
        }
    }
}
