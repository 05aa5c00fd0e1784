/*
 * Opens one broker record's bet list in its own activity, with the record chosen by the "id",
 * "type" and "label" extras that start puts in the intent. onCreate looks the record up across all
 * brokers and hands its title and items to BetItemsScreen. BetItemsScreen lists each number with
 * its amount and ends with a bold total of the same items.
 */
package com.synerel.two_d_admin.shared.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore

/** One broker record's numbers and total (extras "id", "type", "label"). */
class BetDetailsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores the application context in AppState before any store is read on this screen.
        AppState.setAppContext(applicationContext)
        // Missing extras fall back to an empty id and label and to type 1.
        val id = intent.getStringExtra("id") ?: ""
        val type = intent.getIntExtra("type", 1)
        val label = intent.getStringExtra("label") ?: ""
        // Scans every broker's records and takes the first one that matches both id and type. With
        // no match, the title is the label alone and the list is empty.
        val record = BrokerStore.getBrokers().flatMap { BrokerStore.getBrokerRecords(it) }
            .firstOrNull { it.id == id && it.type == type }
        setContent {
            MaterialTheme {
                Surface {
                    BetItemsScreen(
                        title = if (record != null) "${record.brokerName}  $label" else label,
                        items = record?.items.orEmpty()
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Puts the extras under the same keys that onCreate reads back.
         */
        fun start(context: Context, id: String, type: Int, label: String) {
            context.startActivity(Intent(context, BetDetailsActivity::class.java).apply {
                putExtra("id", id)
                putExtra("type", type)
                putExtra("label", label)
            })
        }
    }
}

/** A title, one row per number with its amount, and the total. */
@Composable
fun BetItemsScreen(title: String, items: List<Pair<String, Int>>) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        LazyColumn(Modifier.weight(1f)) {
            items(items) { (number, amount) ->
                Row(Modifier.fillMaxWidth().border(0.5.dp, Color.Gray).padding(8.dp)) {
                    Text(number, Modifier.weight(1f), textAlign = TextAlign.Center)
                    // "%,d" adds grouping separators in the default locale, so 12500 shows as
                    // 12,500.
                    Text("%,d".format(amount), Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
        }
        Row(Modifier.fillMaxWidth().border(1.dp, Color.Black).padding(8.dp)) {
            Text("စုစုပေါင်း", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The total is summed from the items shown; an empty list shows 0.
            Text("%,d".format(items.sumOf { it.second }), fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
        }
    }
}
