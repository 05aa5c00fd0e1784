package com.synerel.two_d_admin.ledger

import androidx.compose.runtime.MutableState

/** Stores the typed text as the new number filter */
internal class NumberFilterSetter(private val numberFilter: MutableState<String>) :
    (String) -> Unit {
    /**
     * Replaces the filter wholesale; an empty string is stored as is.
     */
    override fun invoke(it: String) {
        numberFilter.value = it
    }
}
