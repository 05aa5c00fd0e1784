package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.shifty.data.ShiftRepositoryHolder
import com.synerel.two_d_admin.store.BrokerStore

/** One broker's page (extra "brokerName"): the submissions of the selected date and time. */
class BrokerPageActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are set before setContent, so the first composition of BrokerRecordsScreen already
        // has them.
        AppState.setAppContext(applicationContext)
        ShiftRepositoryHolder.init(applicationContext)
        val brokerName = intent.getStringExtra("brokerName") ?: ""
        setContent {
            MaterialTheme {
                Surface {
                    BrokerRecordsScreen(brokerName)
                }
            }
        }
    }
}

/** Sends the record's numbers as text ("12 500" a line, then the total) to an app the user picks. */
fun shareRecord(context: Context, rec: BrokerStore.Record) {
    // For items (12, 500) and (34, 1000), this gives "name (date)", "12 500", "34 1000", a blank
    // line, then the total line.
    val text = buildString {
        appendLine("${rec.brokerName} (${rec.date})")
        rec.items.forEach { (number, amount) -> appendLine("$number $amount") }
        appendLine()
        append("စုစုပေါင်း = ${rec.total}")
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // createChooser shows the app picker every time, even when a default app for text is set.
    context.startActivity(Intent.createChooser(send, "ပေးပို့မယ်"))
}
