/*
 * Checks the profile screen and the password change against the credentials stored in AdminPrefs.
 * setUp puts the backend's admin credentials into prefs, and the profile shows them.
 * ChangePasswordActivity checks the current password and the repeated one on the device, then
 * saves the new password to the prefs and the backend.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val user = System.getProperty("stub.admin.username", "admin")
    private val pass = System.getProperty("stub.admin.password", "admin123")
    /**
     * lazy, so the context is fetched on first use in setUp rather than when the test object is
     * built.
     */
    private val prefs by lazy {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
    }

    @Before fun setUp() {
        freshBackend()
        // commit writes synchronously, so activities built in the test see these values.
        prefs.edit().putString("username", user).putString("password", pass).commit()
    }

    /**
     * Fills the three fields and taps save. Each call overwrites what the previous call typed.
     */
    private fun changePassword(a: ChangePasswordActivity, current: String, new: String, repeat: String) {
        a.findViewById<EditText>(R.id.etCurrentPassword).setText(current)
        a.findViewById<EditText>(R.id.etNewPassword).setText(new)
        a.findViewById<EditText>(R.id.etConfirmPassword).setText(repeat)
        a.findViewById<Button>(R.id.btnSave).performClick()
    }

    @Test
    fun profileShowsAccountAndPasswordChanges() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals(user, profile.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals(pass, profile.findViewById<TextView>(R.id.tvPassword).text.toString())
        // The password is set as text but masked by the transformation.
        assertTrue(profile.findViewById<TextView>(R.id.tvPassword).transformationMethod is PasswordTransformationMethod)
        profile.findViewById<AppCompatButton>(R.id.btnChangePassword).performClick()
        // The change-password screen is opened with the intent that the profile button started.
        val intent: Intent = shadowOf(profile).nextStartedActivity
        val a = Robolectric.buildActivity(ChangePasswordActivity::class.java, intent).setup().get()

        changePassword(a, pass, "secret9", "secret9")
        idleUntil { a.isFinishing }
        // A successful change updates the stored password and finishes the screen.
        assertEquals("secret9", prefs.getString("password", null))
        // The backend accepts the new password afterwards.
        assertEquals("success", backend("login", mapOf("username" to user, "password" to "secret9")).getString("status"))
    }

    @Test
    fun wrongCurrentOrMismatchIsRefused() {
        // Built without an intent. The current password is checked against the value in prefs.
        val a = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        changePassword(a, "not-it", "secret9", "secret9")
        // The toast is there straight after the click.
        assertEquals("လက်ရှိ စကားဝှက် မှားနေပါသည်", ShadowToast.getTextOfLatestToast())
        changePassword(a, pass, "secret9", "secret8")
        assertEquals("စကားဝှက် အသစ် နှစ်ခု မတူပါ", ShadowToast.getTextOfLatestToast())
        // Runs pending work once, so a late finish would be caught by the next check.
        idleUntil { true }
        assertFalse(a.isFinishing)
        // Neither refusal touched the stored password.
        assertEquals(pass, prefs.getString("password", null))
    }
}
