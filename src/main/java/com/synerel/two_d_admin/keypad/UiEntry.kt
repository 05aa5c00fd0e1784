package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** One row of the keypad's entry list: a two-digit number and its amount. */
data class UiEntry(
    val numLabel: String,
    val amount: Int,
    val uid: Long
)

/** List key of a row; the index keeps two entries with the same uid apart. */
internal fun displayEntryKey(index: Int, entry: UiEntry): String = "${entry.uid}_$index"

/** A tap on an entry row does nothing; only a long press acts. */
internal val keypadNoOpClick: () -> Unit = {}

internal fun totalAmountValue(totalAmount: MutableState<Int>): Int = totalAmount.value

internal fun showKeywordsValue(showKeywords: MutableState<Boolean>): Boolean = showKeywords.value

internal fun setShowKeywordsValue(showKeywords: MutableState<Boolean>, value: Boolean) {
    showKeywords.value = value
}

/** Long press on an entry: removes it from the list and takes its amount off the total. */
internal class EntryPressAction(
    private val entry: UiEntry,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // remove drops the first equal entry (data-class equality, uid included). The total falls
        // only if something was removed, so a repeated press never subtracts twice.
        if (displayEntries.remove(entry)) totalAmount.value -= entry.amount
    }
}
