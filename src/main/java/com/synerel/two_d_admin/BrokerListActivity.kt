/*
 * Shows the brokers with each one's total for the date and sales time currently stored in
 * SellerPrefs, and lets the user open or delete a broker. BrokerListActivity gives AppState the
 * application context and then hosts BrokerListScreen. That screen loads broker names from
 * BrokerStore into state, sums each broker's matching records and draws one BrokerRowCard per
 * broker. A tap on a card opens BrokerPageActivity for that broker; a long press shows a menu
 * whose delete action calls back into the screen, which updates the store, the list and the
 * totals.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SellerPrefs

@Composable
fun BrokerListScreen() {
    // global broker list from BrokerStore
    val brokers = remember { mutableStateListOf<String>().apply { addAll(BrokerStore.getBrokers()) } }

    val (name, setName) = remember { mutableStateOf("") }


    val ctx = LocalContext.current
    // Bumped on each delete so the remembered totals are rebuilt even when nothing else in their
    // key list has changed.
    var refreshKey by remember { mutableStateOf(0) }

    // Current date / time taken from SellerPrefs
    val selectedDate = SellerPrefs.getSelectedDate(ctx)
    // These two prefs are read again on every recomposition, so a new date or time reaching this
    // screen changes the remember key below.
    val selectedTimeId = SellerPrefs.getCurrentSalesTimeId(ctx)

    // Recompute when the brokers, date, timeId or refreshKey change
    val brokerTotals = remember(brokers.toList(), selectedDate, selectedTimeId, refreshKey) {
        // brokers.toList() in the key is a fresh copy that is compared by equality, so removing a
        // name changes the key. A broker with no records for this date and time gets 0. For
        // example, matching totals of 500 and 1200 plus a 300 for another time give 1700.
        brokers.map { broker ->
            val total = BrokerStore.getBrokerRecords(broker)
                .filter { it.date == selectedDate && it.timeOfDay == selectedTimeId }
                .sumOf { it.total }
            broker to total
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "တင်ကွက်များ",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge
                )
            }

                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),

                ) {
                    // No item key is given, so rows are matched by position, and the shown number
                    // is the position plus 1.
                    itemsIndexed(
                        items = brokerTotals
                        ) { index, item ->
                            val name = item.first
                            val total = item.second

                            // The delete removes the name from the store first, then from the
                            // state list, then bumps refreshKey so the rows and totals redraw
                            // without the broker.
                            BrokerRowCard(
                                index = index + 1,
                                name = name,
                                total = total,
                                onDelete = {
                                    BrokerStore.deleteBroker(name)
                                    brokers.remove(name)
                                    refreshKey++
                                }
                            )

                        }
                }
    }
}

@Composable
fun BrokerRowCard(
    index: Int,
    name: String,
    total: Int,
    onDelete: () -> Unit
) {
    val context = LocalContext.current
    // Menu visibility is local to each card, so at most one card's menu opens per long press.
    var menuExpanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
    .pointerInput(name) {
        // pointerInput is keyed on name, so the gesture handler restarts if this card is reused
        // for another broker. A long press only opens the menu; a tap starts BrokerPageActivity
        // with the broker name under "brokerName".
        detectTapGestures(
            onLongPress = { menuExpanded = true },
            onTap = {
                val intent = Intent(context, BrokerPageActivity::class.java).apply {
                    putExtra("brokerName", name)
                }
                context.startActivity(intent)
            }
        )
    },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 01  (index)
            val number = index.toString().padStart(2, '0')
            // padStart pads to two digits only: 1 becomes "01", and 12 or 123 stay as they are.
            // The total further along is formatted with "%,d", so 1700 shows as "1,700" with the
            // default locale's grouping separator.
            Text(
                text = "$number  ",
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1565C0) // blue
            )

            // name
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold
            )

            // Total for the selected date/time
            Text(
                text = "စုစုပေါင်း ${"%,d".format(total)}",
                color = Color(0xFF2E7D32), // green
                fontWeight = FontWeight.Bold
            )
        }
        // The menu is closed before onDelete runs, because the delete may remove this card from
        // the list.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {

            // Remove broker from list
            DropdownMenuItem(
                text = { Text("ဖျက်မည်") },
                onClick = {
                    menuExpanded = false
                    onDelete()
                }
            )
        }
    }
}

/** The brokers (တင်ကွက်များ), opened from the break screen. */
class BrokerListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BrokerStore keeps its data in the application context's preferences.
        AppState.setAppContext(applicationContext)
        // The screen reads the stored date and time with this activity as its context.
        setContent {
            MaterialTheme {
                Surface {
                    BrokerListScreen()
                }
            }
        }
    }
}
