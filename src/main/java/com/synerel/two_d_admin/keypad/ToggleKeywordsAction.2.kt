package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState

/**
 * Flips keyword list visibility each call.
 */
internal class ToggleKeywordsAction(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }
}
