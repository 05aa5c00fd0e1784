/*
 * Checks that TimeSettingActivity shows the sales times it receives, opens the edit screen for a
 * tapped row, and lists a time stored in SharedPreferences when the backend holds none. Each test
 * builds the activity only after its data is in place, then waits on the main looper until the
 * list adapter reaches the expected count before checking anything. The shared helper shownTexts,
 * also used by other tests, lays the window out at a fixed 1080x1920 and collects the text of
 * every TextView, so assertions can search one string.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.store.SalesTimeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lays the window out and returns every TextView's text, one a line. */
internal fun shownTexts(a: Activity): String {
    // Measuring and laying out with exact specs gives the RecyclerView a size, so it binds its
    // rows into child views; without this pass it has no children and no row text would be
    // collected.
    val root = a.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 1920)
    val out = StringBuilder()
    // Walks depth first in child order, so texts come out in screen-tree order, each followed by a
    // newline, and an empty TextView adds a blank line.
    fun walk(v: View) {
        if (v is TextView) out.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out.toString()
}

@RunWith(RobolectricTestRunner::class)
class TimeSettingTest {
    /**
     * Each test starts from an empty backend holding only the admin account, so ids restart at 1.
     */
    @Before fun setUp() = freshBackend()

    @Test
    fun listsTimesAndOpensEdit() {
        // Seeded over HTTP before the activity exists, so its first fetch already sees both times.
        backend("add_time", mapOf("time" to "12:01 PM", "commission" to 10, "ratio" to 85))
        backend("add_time", mapOf("time" to "4:30 PM", "commission" to 12, "ratio" to 80))
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val a = Robolectric.buildActivity(TimeSettingActivity::class.java, Intent(ctx, TimeSettingActivity::class.java)).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // The fetch finishes on another thread, so the main looper is run until the adapter holds
        // both rows.
        idleUntil { rv.adapter!!.itemCount == 2 }
        val shown = shownTexts(a)
        // The second time's commission 12 and ratio 80 must appear inside the row labels exactly
        // as written here.
        assertTrue(shown, "12:01 PM" in shown && "4:30 PM" in shown && "ကော်မရှင်: 12%" in shown && "အဆ: 80" in shown)

        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Robolectric records the started intent instead of launching the activity, so its extras
        // can be read directly.
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(AddTimeActivity::class.java.name, edit.component!!.className)
        // Stub ids start at 1, so any real id is above the -1 default.
        assertTrue(edit.getIntExtra("id", -1) > 0 && edit.getStringExtra("time") != null)
    }

    @Test
    fun anEmptyBackendListShowsTheStoredTimes() {
        SalesTimeStore.clearCache()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // commit() writes synchronously, so the entry exists before the activity starts; with no
        // times on the backend, the single row can only come from this entry.
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("time_list", """[{"id":3,"time":"4:30 PM","commission":12,"ratio":80}]""").commit()
        val a = Robolectric.buildActivity(TimeSettingActivity::class.java, Intent(ctx, TimeSettingActivity::class.java)).setup().get()
        idleUntil { a.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 1 }
    }
}
