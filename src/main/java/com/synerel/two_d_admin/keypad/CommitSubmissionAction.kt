/*
 * Turns the visible keypad entries into label-amount pairs and passes them, with the running
 * total, to the submission callback given at construction.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CommitSubmissionAction(
	private val displayEntries: SnapshotStateList<UiEntry>,
	private val onCommitSubmission: (List<Pair<String, Int>>, Int) -> Unit,
	private val totalAmount: MutableState<Int>
) : () -> Unit {
	override fun invoke() {
		// An empty list makes the action do nothing.
		if (displayEntries.isNotEmpty()) {
			val list = displayEntries.map { entry ->
				entry.numLabel to entry.amount
			}
			onCommitSubmission(list, totalAmountValue(totalAmount))
		}
	}
}
