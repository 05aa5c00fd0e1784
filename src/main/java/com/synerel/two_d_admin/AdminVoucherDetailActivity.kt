/*
 * Shows the items of one voucher, given by the "voucher_id" extra, and lets the admin add more
 * through AdminKeypadActivity. The sub-user and parent ids from the launching intent are handed on
 * to the keypad, together with the sales time stored in "AdminPrefs". loadVoucherItems fills the
 * list and total on every resume, so items added on the keypad show up when the user comes back.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.keypad.AdminKeypadActivity

/** One voucher of a sub-user: its items and total; the add button opens the keypad to add items to it. */
class AdminVoucherDetailActivity : AppCompatActivity() {

    private val BASE_URL = "https://voucher-backend.example/backend/"
    private var voucherId: Int = 0
    private var subUserName: String = ""
    private var subUserId: Int = 0
    private var parentUserId: Int = 0

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTotal: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_voucher_detail)

        // Missing extras fall back to 0 or an empty name; the screen still opens and passes these
        // values on to loadVoucherItems and the keypad.
        voucherId = intent.getIntExtra("voucher_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        subUserId = intent.getIntExtra("sub_user_id", 0)
        parentUserId = intent.getIntExtra("parent_user_id", 0)

        recyclerView = findViewById(R.id.recyclerView)
        tvTotal = findViewById(R.id.tvTotal)
        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - ဘောင်ချာ"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.fabAdd).setOnClickListener {
            val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
            val intent = Intent(this, AdminKeypadActivity::class.java)
            intent.putExtra("is_add_to_voucher", true)
            intent.putExtra("voucher_id", voucherId)
            intent.putExtra("sub_user_id", subUserId)
            intent.putExtra("sub_user_name", subUserName)
            intent.putExtra("parent_user_id", parentUserId)
            // The sales time is read from the preferences at click time rather than in onCreate,
            // so one chosen in between is the one used. 0 and an empty name are sent when none has
            // been stored.
            intent.putExtra("session_id", prefs.getInt("selected_time_id", 0))
            intent.putExtra("session_name", prefs.getString("selected_time_str", "") ?: "")
            startActivity(intent)
        }
    }

    // Also runs after onCreate, so the items load once on start and again after the keypad adds some.
    override fun onResume() {
        super.onResume()
        loadVoucherItems(this, BASE_URL, voucherId, recyclerView, tvTotal)
    }
}
