package com.synerel.two_d_admin

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat

/**
 * Holds the commission figures of the sub-users last listed by AdminSubUserListActivity and shows
 * them one row per sub-user.
 */
class CommissionActivity : AppCompatActivity() {

    companion object {
        /** Sub-users of the last list, by id, in list order. */
        val subUserCommissions = LinkedHashMap<Int, AdminSubUser>()

        fun initializeFromAdminSubUsers(list: List<AdminSubUser>) {
            subUserCommissions.clear()
            list.forEach { subUserCommissions[it.id] = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val df = DecimalFormat("#,###")
        val rows = subUserCommissions.values.map {
            "${it.displayId}. ${it.username}  ${it.commissionRate}%  " +
                    "${df.format(it.totalSales)} / ${df.format(it.commissionAmount)} / ${df.format(it.netAmount)}"
        }
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@CommissionActivity, android.R.layout.simple_list_item_1, rows)
        })
        title = "ကော်မရှင်"
    }
}
