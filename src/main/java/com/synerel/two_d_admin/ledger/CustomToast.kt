package com.synerel.two_d_admin.ledger

import android.content.Context
import android.widget.Toast

/** A short toast with the given text. */
class CustomToast(private val text: String, private val ctx: Context) {
    fun show() {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
    }
}
