package com.synerel.two_d_admin

import androidx.appcompat.app.AppCompatActivity

/**
 * Holds the commission figures of the sub-users last listed by AdminSubUserListActivity.
 */
class CommissionActivity : AppCompatActivity() {

    companion object {
        /** Sub-users of the last list, by id, in list order. */
        val subUserCommissions = LinkedHashMap<Int, AdminSubUser>()

        fun initializeFromAdminSubUsers(list: List<AdminSubUser>) {
            // Cleared first so ids from an earlier list do not linger. A repeated id keeps its
            // first position but holds the later sub-user.
            subUserCommissions.clear()
            list.forEach { subUserCommissions[it.id] = it }
        }
    }
}
