/*
 * Signs the admin in. The trimmed name and password are posted through postForm, and the button
 * stays disabled until an answer or error comes back. On "success" both are written to
 * "AdminPrefs" before AdminActivity opens and this screen closes. ChangePasswordActivity later
 * reads that stored pair as the current credentials.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    private val LOGIN_URL = "https://api.example/backend/login.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Both fields are trimmed first, so input of only spaces counts as empty and never reaches
        // the backend.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "အမည်နှင့် စကားဝှက် ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            return
        }

        btnLogin.isEnabled = false
        val postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                "&password=${URLEncoder.encode(password, "UTF-8")}"
        postForm(this, LOGIN_URL, postData, connectTimeout = 5000, readTimeout = 0, readErrorAnswers = true,
            onError = {
                btnLogin.isEnabled = true
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            }) { json ->
            btnLogin.isEnabled = true
            if (json.optString("status") == "success") {
                getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
                    .putString("username", username)
                    .putString("password", password)
                    .apply()
                startActivity(Intent(this, AdminActivity::class.java))
                // finish removes the login screen from the back stack, so Back from AdminActivity
                // does not return here.
                finish()
            } else {
                val msg = json.optString("message", "Login failed")
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
