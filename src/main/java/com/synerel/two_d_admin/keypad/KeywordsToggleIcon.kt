/*
 * Shows a white expand-less arrow while the keywords flag read through showKeywordsValue is set
 * and an expand-more arrow while it is not, so the icon follows the shared toggle state.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class KeywordsToggleIcon(
	private val showKeywords: MutableState<Boolean>
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		Icon(
			imageVector = if (showKeywordsValue(showKeywords)) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
			contentDescription = "toggle",
			tint = Color.White
		)
	}
}
