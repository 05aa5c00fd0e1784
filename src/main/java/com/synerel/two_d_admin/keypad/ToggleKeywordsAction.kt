/*
 * Flips the shared keywords-visibility flag by writing back the negation of its current value.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState

internal class ToggleKeywordsAction(
	private val showKeywords: MutableState<Boolean>
) : () -> Unit {
	override fun invoke() {
		setShowKeywordsValue(showKeywords, !showKeywordsValue(showKeywords))
	}
}
