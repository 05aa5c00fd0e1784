/*
 * Routes each typed digit into either the number text or one of the two amount texts, depending on
 * which field is active. In the number field, the selected keyword sets how many digits are kept
 * and whether focus moves to Amount automatically. In the amount field, a pending
 * newAmountExpected flag first clears the previous amount. The editingReverse flag, which the "/"
 * key in KeypadActionHandler sets, then decides which amount string grows.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState

internal class DigitInputHandler(
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val amountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>
) : (String) -> Unit {

    override fun invoke(d: String) {
        when (activeField.value) {
            ActiveField.Number -> {
                // These are the same ten keywords that KeywordSelectHandler treats as taking a
                // single number.
                val oneDigitKeywords = setOf(
                    "ထိပ်",
                    "နောက်",
                    "စုံရှေ့ကပ်",
                    "စုံနောက်ကပ်",
                    "စုံရှေ့နောက်",
                    "မရှေ့ကပ်",
                    "မနောက်ကပ်",
                    "မရှေ့နောက်",
                    "ဘရိတ်",
                    "အပါ"
                )
                // These keywords have no length cap and no auto-switch; leaving the number field
                // needs ENTER in KeypadActionHandler, which lists all three.
                val multiDigitsKeywords = setOf("ခွေ", "ခွေပူး", "အကပ်")

                val currentKeyword = selectedKeyword.value

                // A null keyword falls through to the two-digit default.
                if (currentKeyword != null && currentKeyword in oneDigitKeywords) {
                    // One-digit keywords: only 1 digit allowed, then auto-switch to Amount
                    if (numberInput.value.length < 1) {
                        numberInput.value += d
                        // Auto-switch to Amount after 1 digit
                        if (numberInput.value.length >= 1) {
                            // After appending to an empty string the length is always 1, so focus
                            // moves on the first digit.
                            activeField.value = ActiveField.Amount
                        }
                    } else {
                        // Reset and start new input
                        numberInput.value = d
                        activeField.value = ActiveField.Amount
                    }
                } else if (currentKeyword != null && currentKeyword in multiDigitsKeywords) {
                    // Multi-digit keywords: unlimited numbers allowed
                    numberInput.value += d
                } else {
                    // Default: allow 2 digits, then auto-switch to Amount
                    if (numberInput.value.length < 2) {
                        // For example, "4" then "2" gives "42" and switches to Amount; a digit
                        // arriving while two are already held is ignored.
                        numberInput.value += d
                        // Auto-switch to Amount after 2 digits
                        if (numberInput.value.length >= 2) {
                            activeField.value = ActiveField.Amount
                        }
                    }
                }
            }
            ActiveField.Amount -> {
                // OK and keyword selection set this flag. The next typed digit then replaces the
                // carried-over amount instead of appending to it.
                if (newAmountExpected.value) {
                    amountDigits.value = ""
                    newAmountExpected.value = false
                }
                // When true, the digit goes to the reverse amount, but the clearing above still
                // applies to amountDigits.
                if (editingReverse.value) {
                    reverseAmountDigits.value += d
                } else {
                    amountDigits.value += d
                }
            }
            else -> {}
        }
    }
}
