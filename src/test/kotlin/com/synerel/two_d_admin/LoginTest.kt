/*
 * Exercises LoginActivity with an empty field, a wrong password and the right one, checking each
 * case by the toast shown and by the activity started next. The credentials come from system
 * properties with defaults and must match the admin account the backend holds after freshBackend.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val user = System.getProperty("stub.admin.username", "admin")
    private val pass = System.getProperty("stub.admin.password", "admin123")

    @Before fun setUp() = freshBackend()

    /**
     * Builds the activity through its full lifecycle, fills both fields and taps login. It returns
     * the activity so the test can inspect its toast and its next intent.
     */
    private fun login(u: String, p: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etUsername).setText(u)
        a.findViewById<EditText>(R.id.etPassword).setText(p)
        a.findViewById<Button>(R.id.btnLogin).performClick()
        return a
    }

    @Test
    fun emptyFieldIsRefused() {
        val a = login(user, "")
        // The toast is checked right after the click, with no waiting, and no activity is started.
        assertEquals("အမည်နှင့် စကားဝှက် ထည့်ပေးပါ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun wrongPasswordShowsBackendMessage() {
        // The expected message is fetched from the backend itself, so the test does not depend on
        // its wording.
        val expected = backend("login", mapOf("username" to user, "password" to "wrong")).getString("message")
        val a = login(user, "wrong")
        // The login answer arrives asynchronously, so the looper runs until a toast appears.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun rightPasswordStoresPrefsAndOpensDashboard() {
        val a = login(user, pass)
        // Finishing marks the successful path, and the prefs are checked only after that.
        idleUntil { a.isFinishing }
        val prefs = a.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        assertEquals(user, prefs.getString("username", null))
        assertEquals(pass, prefs.getString("password", null))
        assertEquals(AdminActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
