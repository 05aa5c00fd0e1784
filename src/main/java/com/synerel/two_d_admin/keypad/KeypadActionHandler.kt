/*
 * Handles the non-digit keypad commands, matched by their action string, and ignores any other
 * string. OK passes the number, keyword, both amounts and the reverse and slash flags to
 * expandToEntries. It then appends each resulting pair to displayEntries and adds its amount to
 * totalAmount. The other commands edit or reset the input state that DigitInputHandler and
 * KeywordSelectHandler also work on.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class KeypadActionHandler(
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>
) : (String) -> Unit {

    override fun invoke(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // The input is cleared, but submitted entries, totalAmount and newAmountExpected
                // are left unchanged.
                numberInput.value = ""
                amountDigits.value = ""
                reverseAmountDigits.value = ""
                isReverse.value = false
                selectedKeyword.value = null
                activeField.value = ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false
            }
            "DELETE" -> {
                // Backspace edits only the text of the active field; an empty string is left as
                // is.
                if (activeField.value == ActiveField.Number) {
                    if (numberInput.value.isNotEmpty()) numberInput.value =
                        numberInput.value.dropLast(1)
                } else {
                    if (editingReverse.value) {
                        if (reverseAmountDigits.value.isNotEmpty()) reverseAmountDigits.value =
                            reverseAmountDigits.value.dropLast(1)
                    } else {
                        if (amountDigits.value.isNotEmpty()) amountDigits.value =
                            amountDigits.value.dropLast(1)
                    }
                }
            }
            "R" -> {
                // Turning reverse on clears the keyword, and turning it off leaves the keyword
                // null. Focus moves to Amount only if a number was typed.
                isReverse.value = !isReverse.value
                if (isReverse.value) selectedKeyword.value = null
                if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) activeField.value =
                    ActiveField.Amount
                amountUseSlash.value = false
            }
            "OK" -> {
                // Empty, non-numeric or out-of-range text counts as 0, so "" gives 0 and "150"
                // gives 150.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0

                val expanded = expandToEntries(
                    numberInput.value,
                    selectedKeyword.value,
                    amt,
                    rAmt,
                    isReverse.value,
                    amountUseSlash.value
                )

                // When nothing expands, all state is kept so the input can be corrected.
                if (expanded.isNotEmpty()) {
                    expanded.forEach { (num, amount) ->
                        // Entry ID mixed from the clock, the number and the amount
                        val uid =
                            System.nanoTime() xor num.hashCode().toLong() xor amount.toLong()
                        displayEntries.add(UiEntry(num, amount, uid))
                        // The total grows once per expanded entry, so two entries of 100 add 200.
                        totalAmount.value += amount
                    }

                    // Reset all state after OK
                    numberInput.value = ""
                    // amountDigits is not cleared here. The old amount stays and is reused by the
                    // next OK unless a digit replaces it.
                    newAmountExpected.value = true
                    reverseAmountDigits.value = ""
                    isReverse.value = false
                    activeField.value = ActiveField.Number
                    selectedKeyword.value = null
                    editingReverse.value = false
                    amountUseSlash.value = false
                }
            }
            "ENTER" -> {
                // ENTER is the only way out of the number field for the three multi-digit
                // keywords. For the others, DigitInputHandler already switches after one digit.
                val currentKeyword = selectedKeyword.value

                // ENTER switches from Number to Amount for these keywords once a number is typed
                if (activeField.value == ActiveField.Number && currentKeyword != null && currentKeyword in setOf(
                        "အကပ်",
                        "ခွေ",
                        "ခွေပူး",
                        "စုံရှေ့ကပ်",
                        "စုံနောက်ကပ်",
                        "စုံရှေ့နောက်",
                        "မရှေ့ကပ်",
                        "မနောက်ကပ်",
                        "မရှေ့နောက်"
                    )
                    && numberInput.value.isNotEmpty()
                ) {
                    activeField.value = ActiveField.Amount
                }
            }

            "/" -> {
                // While editing the amount, "/" switches to reverse amount editing
                if (activeField.value == ActiveField.Amount) {
                    // Suppose the amount "100" is carried over. Without this line, typing "/" then
                    // "5" would wipe amountDigits, because DigitInputHandler clears it whenever
                    // the flag is set.
                    if (amountDigits.value.isNotEmpty()) newAmountExpected.value = false
                    amountUseSlash.value = true
                    isReverse.value = true
                    editingReverse.value = true
                    // Returning here keeps the slash from also reaching the number branch below.
                    return
                }
                // In the number field with this keyword, "/" is appended as a separator
                val currentKw = selectedKeyword.value
                // This blocks a leading or doubled slash: "12" becomes "12/", and a second "/" is
                // ignored.
                if (activeField.value == ActiveField.Number && currentKw == "အကပ်" &&
                    numberInput.value.isNotEmpty() && numberInput.value.last() != '/'
                ) {
                    numberInput.value += "/"
                }
            }
        }
    }
}
