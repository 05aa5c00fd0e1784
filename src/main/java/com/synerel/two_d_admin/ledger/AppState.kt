package com.synerel.two_d_admin.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SellerPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One user's numbers (number to amount) for one date and sales time, as the detail screen filters them. */
data class CustomerList(
    val customerName: String,
    val date: String,
    val time: String,
    val items: List<Pair<String, Int>>
)

/** Commission percent and payout multiplier of the selected sales time. */
data class Settings(val commissionRate: Int, val compensationRate: Int)

/**
 * State shared by the ledger, break and account screens. The selected date and sales time come
 * from SellerPrefs; the Compose fields below are observed by the screens.
 */
class AppState {

    companion object {
        /** Application context for the stores; set by the activities before a screen opens. */
        @set:JvmName("assignAppContext")
        var appContext: Context? = null

        /**
         * Stores the application context, not the activity, so the static field keeps no activity
         * alive. The property setter is renamed for the JVM because it would otherwise share this
         * function's JVM signature.
         */
        fun setAppContext(ctx: Context) {
            appContext = ctx.applicationContext
        }

        /**
         * Every getter below goes through this, so any of them throws IllegalStateException until
         * setAppContext has run.
         */
        private fun ctx(): Context = appContext ?: error("AppState.appContext is not set")
    }

    // ---- Ledger ----

    /** Bumped by notifyDataChanged; the screens reload when it changes. */
    var refreshKey by mutableIntStateOf(0)
        /**
         * Only notifyDataChanged changes the key, and each call adds one.
         */
        private set

    fun notifyDataChanged() {
        refreshKey++
    }

    /**
     * These getters read SellerPrefs on every access, so a changed date or time shows on the next
     * read.
     */
    val currentDateString: String get() = SellerPrefs.getSelectedDate(ctx())

    /** Sales-time id, as a string. */
    val currentTime: String get() = SellerPrefs.getCurrentSalesTimeId(ctx())

    val settings: Settings
        get() = Settings(SellerPrefs.getCommissionRate(ctx()).toInt(), SellerPrefs.getCompensationRate(ctx()))

    /** Per-user lists of the selected date and sales time, filled by loadPayoutData. */
    var allLists by mutableStateOf<List<CustomerList>>(emptyList())
        private set

    /** Number to total amount for the selected date and sales time, read fresh from the backend. */
    suspend fun getAggregatedNumbersForToday(): Map<String, Int> {
        val date = currentDateString
        // A sales-time id that is not a number falls back to session 0.
        val sessionId = currentTime.toIntOrNull() ?: 0
        // The store caches per date and time; drop that entry so each refresh refetches.
        LedgerDataStore.clearCacheForDate(date, sessionId)
        return LedgerDataStore.fetchAggregatedNumbers(ctx(), date, sessionId)
    }

    /** The ledger's (number, amount) pairs; also reloads the per-user lists. */
    suspend fun loadPayoutData(): List<Pair<String, Int>> {
        // Runs first. It clears the cache for this date and time and refetches the totals.
        val totals = getAggregatedNumbersForToday()
        val date = currentDateString
        val time = currentTime
        val sessionId = time.toIntOrNull() ?: 0
        // One fetchUserNumbers call per user, all on IO. allLists is set only after every user is
        // loaded, so screens never see a partial list.
        allLists = withContext(Dispatchers.IO) {
            LedgerDataStore.fetchAllUsers(ctx(), date, sessionId).map { (id, name) ->
                CustomerList(name, date, time, LedgerDataStore.fetchUserNumbers(ctx(), id, date, sessionId).toList())
            }
        }
        // The pairs come in the map's iteration order.
        return totals.toList()
    }

    // ---- Break screen (ui/Overview*) ----

    var break_4_30 by mutableIntStateOf(0)
    var break_12_00 by mutableIntStateOf(0)
    var wholeM_selection by mutableIntStateOf(0)
    var wholeS_text by mutableStateOf("")
    var tensM_selection by mutableIntStateOf(0)
    var tensS_text by mutableStateOf("")
    var breakM_selection by mutableIntStateOf(0)
    var breakS_selection by mutableIntStateOf(0)
    var isTenSLoader by mutableStateOf(false)
    var isBreakSLoader by mutableStateOf(false)
    var fromOverviewToLuckyOne by mutableStateOf(false)
    var selectedBrokerName by mutableStateOf("")
    var currentScreen by mutableIntStateOf(0)
}
