/*
 * Changes the admin's password. The current password typed in must match the one LoginActivity
 * stored in "AdminPrefs". The new one must be non-empty and typed the same way twice. Only then
 * are the stored username and the old and new passwords posted through postForm. The save button
 * stays disabled while the request runs and is enabled again on every answer or error.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

class ChangePasswordActivity : AppCompatActivity() {

    private lateinit var etCurrentPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnSave: Button

    private val CHANGE_PASSWORD_URL = "https://api.example/backend/change_password.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        etCurrentPassword = findViewById(R.id.etCurrentPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnSave = findViewById(R.id.btnSave)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        btnSave.setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val username = prefs.getString("username", "") ?: ""
        val storedPassword = prefs.getString("password", "") ?: ""

        val current = etCurrentPassword.text.toString().trim()
        val newPassword = etNewPassword.text.toString().trim()
        val confirm = etConfirmPassword.text.toString().trim()

        // Checked on the device against the copy in "AdminPrefs" before any request, so a wrong
        // current password never reaches the backend.
        if (current != storedPassword) {
            Toast.makeText(this, "လက်ရှိ စကားဝှက် မှားနေပါသည်", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPassword.isEmpty()) {
            Toast.makeText(this, "စကားဝှက် အသစ် ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPassword != confirm) {
            Toast.makeText(this, "စကားဝှက် အသစ် နှစ်ခု မတူပါ", Toast.LENGTH_SHORT).show()
            return
        }

        btnSave.isEnabled = false
        val postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                "&old_password=${URLEncoder.encode(current, "UTF-8")}" +
                "&new_password=${URLEncoder.encode(newPassword, "UTF-8")}"
        // A readTimeout of 0 means HttpURLConnection waits without limit for the answer.
        // readErrorAnswers lets a JSON message sent with an error status reach the else branch
        // below instead of onError.
        postForm(this, CHANGE_PASSWORD_URL, postData, connectTimeout = 5000, readTimeout = 0, readErrorAnswers = true,
            onError = {
                btnSave.isEnabled = true
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            }) { json ->
            btnSave.isEnabled = true
            if (json.optString("status") == "success") {
                // Keeps the local copy in step with the backend; without this the next change
                // would be checked against the old password.
                prefs.edit().putString("password", newPassword).apply()
                Toast.makeText(this, "စကားဝှက် ပြောင်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, json.optString("message", "Error occurred"), Toast.LENGTH_LONG).show()
            }
        }
    }
}
