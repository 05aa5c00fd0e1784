package com.synerel.two_d_admin

/** The front numbers of the selected date and sales time (get/save_front_numbers.php). */
class FrontNumbersActivity : NumberListActivity() {
    /**
     * Selects get_front_numbers.php and save_front_numbers.php.
     */
    override val listName = "front_numbers"
    override val screenTitle = "ရှေ့ဂဏန်းများ"
}
