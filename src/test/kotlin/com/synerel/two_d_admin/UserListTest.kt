/*
 * Checks that UserListActivity lists users from the backend and that deleting one, through the
 * row's edit button, the second popup-menu entry and the confirm dialog, removes it from both the
 * list and the backend. Actions run through Robolectric shadows, and the test waits on the main
 * looper after each network-bound step.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class UserListTest {
    @Before fun setUp() = freshBackend()

    @Test
    fun listsUsersAndDeletesOne() {
        // Two users are seeded over HTTP, so the list must show exactly two rows.
        for (name in listOf("aung", "mya")) {
            backend("add_user", mapOf("username" to name, "password" to "1234", "commission" to 10, "compensation" to 85, "is_active" to 1))
        }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val a = Robolectric.buildActivity(UserListActivity::class.java, Intent(ctx, UserListActivity::class.java)).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { rv.adapter!!.itemCount == 2 }
        val shown = shownTexts(a)
        assertTrue(shown, "aung" in shown && "mya" in shown)

        // The edit button opens a PopupMenu; the shadow below returns the most recently shown one.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnEdit).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the listener directly with the item at index 1; if the menu order changes, this
        // picks a different action.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rv.adapter!!.itemCount == 1 }
        // Checks the backend as well, so a row that was removed only from the adapter would fail
        // here.
        assertEquals(1, backend("get_users", get = true).getJSONArray("data").length())
    }
}
