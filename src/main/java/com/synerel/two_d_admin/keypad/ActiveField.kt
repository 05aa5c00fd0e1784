/*
 * Two-value keypad enum: either the Number or Amount field.
 */
package com.synerel.two_d_admin.keypad

enum class ActiveField {
    Number,
    Amount
}
