/*
 * Draws the keypad entries as lazy rows of one-based position, number or keyword label, and
 * amount, sharing the entry list and total state with each row's long-press action so that action
 * works on the same live data.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.synerel.two_d_admin.keypad

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class KeypadLazyListContent(
	private val displayEntries: SnapshotStateList<UiEntry>,
	private val totalAmount: MutableState<Int>
) : (LazyListScope) -> Unit {
	override fun invoke(lazyColumn: LazyListScope) {
		val entries = displayEntries
		// Each row's key comes from displayEntryKey with its index and entry, letting the list
		// keep row state tied to an entry as entries change.
		lazyColumn.items(
			count = entries.size,
			key = { index -> displayEntryKey(index, entries[index]) },
			contentType = { index ->
				entries[index]
				null
			}
		) { index ->
			val entry = entries[index]

			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(vertical = 6.dp)
					.combinedClickable(
						onClick = keypadNoOpClick,
						onLongClick = remember(totalAmount, entry, displayEntries) {
							EntryPressAction(
								entry = entry,
								displayEntries = displayEntries,
								totalAmount = totalAmount
							)
						}
					),
				verticalAlignment = Alignment.CenterVertically
			) {
				// Index 0 displays as 1.
				Text((index + 1).toString(), modifier = Modifier.weight(0.6f)) // order
				Text(entry.numLabel, modifier = Modifier.weight(1.4f), textAlign = TextAlign.Center) // num/keyword
				Text(entry.amount.toString(), modifier = Modifier.weight(1.0f), textAlign = TextAlign.End) // amount
			}
		}
	}
}
