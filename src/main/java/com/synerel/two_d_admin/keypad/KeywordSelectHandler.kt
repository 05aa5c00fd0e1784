package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState

/**
 * Selecting a keyword resets reverse and both amounts, but keeps the typed number.
 */
internal class KeywordSelectHandler(
    private val selectedKeyword: MutableState<String?>,
    private val isReverse: MutableState<Boolean>,
    private val numberInput: MutableState<String>,
    private val activeField: MutableState<ActiveField>,
    private val amountDigits: MutableState<String>,
    private val reverseAmountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(kw: String) {
        selectedKeyword.value = kw
        isReverse.value = false

        // Keywords that go directly to Amount field (don't need number input)
        val directAmountKeywords = setOf(
            "ပါဝါ", "ညီ", "ကို", "ညီကို",
            "အပူးစုံ", "စုံပူး", "မပူး", "စုံစုံ",
            "မမ", "စုံမ", "မစုံ", "နက္ခတ်"
        )

        // Keywords that take a single number
        val numberDependentKeywords = setOf(
            "ထိပ်", "နောက်",
            "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်",
            "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်",
            "ဘရိတ်", "အပါ"
        )

        // Determine which field to activate based on keyword group
        activeField.value = when {
            // Group 1: Direct Amount
            kw in directAmountKeywords -> ActiveField.Amount

            // Group 2: Number-dependent keywords
            // If 1 digit exists, go straight to Amount
            numberInput.value.length == 1 && kw in numberDependentKeywords -> {
                ActiveField.Amount
            }
            // Default: go to Number field
            else -> {
                ActiveField.Number
            }
        }

        amountDigits.value = ""
        reverseAmountDigits.value = ""
        editingReverse.value = false
        amountUseSlash.value = false
        // Set so the next amount digit starts a fresh amount.
        newAmountExpected.value = true
    }
}
