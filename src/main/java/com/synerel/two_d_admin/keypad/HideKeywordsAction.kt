/*
 * Hides the keywords by setting showKeywords to false; it takes no input and changes no other
 * state.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState

internal class HideKeywordsAction(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showKeywords.value = false
    }
}
