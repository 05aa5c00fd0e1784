/*
 * Reads the voucher id, sub-user name and voucher number from the intent, titles the screen with
 * the name and number, and leaves fetching and display of the items and their total to
 * loadVoucherItems.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** One voucher of a user, read only: its items and their total. */
class UserVoucherDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_voucher_detail)

        // Missing extras default to 0 and an empty name; an id of 0 is still sent to the backend.
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val voucherNo = intent.getIntExtra("voucher_no", 0)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - ဘောင်ချာ #$voucherNo"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        // The layout manager has to be set here because loadVoucherItems installs only the
        // adapter.
        recyclerView.layoutManager = LinearLayoutManager(this)

        loadVoucherItems(this, "https://admin-api.example/backend/", voucherId, recyclerView, findViewById(R.id.tvTotal))
    }
}
