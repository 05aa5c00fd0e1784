/*
 * Fills a form for a sub-user under the parent user named in the launching intent, checks the name
 * and commission on save, and posts them through postForm. When an "id" extra is present the form
 * starts with the sub-user's current values. The save then goes to update_sub_user.php with that
 * id; otherwise it goes to add_sub_user.php with the parent's id. onCreate fixes that choice once,
 * and saveSubUser reads it. The screen closes only after the backend answers "success"; any other
 * answer shows the backend's message and leaves the form open for another try.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

/**
 * Adds a sub-user (bettor) under a parent user, or edits one when the "id" extra is given, and
 * closes once the backend answers "success".
 */
class AdminAddSubUserActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etCommissionRate: EditText

    private val BASE_URL = "https://backend.example/backend/"
    /**
     * Set only in onCreate from the presence of the "id" extra; saveSubUser reads it to pick both
     * the endpoint and the last form field.
     */
    private var isEditMode = false
    private var editId = 0
    private var parentUserId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_add_sub_user)

        etUsername = findViewById(R.id.etUsername)
        etCommissionRate = findViewById(R.id.etCommissionRate)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        val tvDisplayId = findViewById<TextView>(R.id.tvDisplayId)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        val parentUserName = intent.getStringExtra("parent_user_name") ?: ""

        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", 0)
            tvTitle.text = "$parentUserName - ထိုးသားပြင်ဆင်မည်"
            tvDisplayId.text = "ID NO: ${intent.getIntExtra("display_id", 0)}"
            etUsername.setText(intent.getStringExtra("username") ?: "")
            // A missing commission_rate extra shows as 0, which passes the range check on save
            // unchanged.
            etCommissionRate.setText(intent.getIntExtra("commission_rate", 0).toString())
        } else {
            tvTitle.text = "$parentUserName - ထိုးသားအသစ်"
            tvDisplayId.visibility = View.GONE
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveSubUser() }
    }

    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val rateStr = etCommissionRate.text.toString().trim()

        if (username.isEmpty()) {
            Toast.makeText(this, "အမည်ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }
        val rate = rateStr.toIntOrNull()
        // toIntOrNull turns blank or non-numeric text such as "12.5" into null, so it is refused
        // with the same message as 101 or -1; both 0 and 100 are accepted.
        if (rate == null || rate !in 0..100) {
            Toast.makeText(this, "ကော်မရှင် 0 မှ 100 အတွင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val endpoint = if (isEditMode) "update_sub_user.php" else "add_sub_user.php"
        // Only the name is URL-encoded; the rate and the ids are plain integers and go into the
        // form as they are.
        var postData = "username=${URLEncoder.encode(username, "UTF-8")}&commission_rate=$rate"
        postData += if (isEditMode) "&id=$editId" else "&parent_user_id=$parentUserId"

        postForm(this, "$BASE_URL$endpoint", postData) { json ->
            if (json.optString("status") == "success") {
                Toast.makeText(this, "သိမ်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
