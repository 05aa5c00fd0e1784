/*
 * Shows the admin username and a masked password read from the "AdminPrefs" preferences. The back
 * button finishes the activity, and the other button opens ChangePasswordActivity.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        val tvPassword = findViewById<TextView>(R.id.tvPassword)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnChangePassword = findViewById<AppCompatButton>(R.id.btnChangePassword)

        val sharedPref = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val username = sharedPref.getString("username", "N/A")
        // Missing values fall back to "N/A" and to a run of asterisks, and the asterisks are
        // masked like a real password.
        val password = sharedPref.getString("password", "******")

        tvUsername.text = username
        // The stored value is masked on screen.
        tvPassword.text = password
        tvPassword.transformationMethod = PasswordTransformationMethod.getInstance()

        btnBack.setOnClickListener {
            finish()
        }

        // ChangePasswordActivity opens on top of this screen, which stays in the back stack. Both
        // values are read only in onCreate, so they are not read again on return.
        btnChangePassword.setOnClickListener {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            startActivity(intent)
        }
    }
}
