package com.synerel.two_d_admin

/** The closed numbers of the selected date and sales time (get/save_closed_numbers.php). */
class ClosedNumbersActivity : NumberListActivity() {
    /**
     * Selects get_closed_numbers.php and save_closed_numbers.php.
     */
    override val listName = "closed_numbers"
    override val screenTitle = "ပိတ်ဂဏန်းများ"
}
