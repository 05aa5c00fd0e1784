/*
 * Shows the saved records for the date and sales time currently chosen in SellerPrefs as a list of
 * cards, each of which opens a details screen on tap and offers share and soft-delete from a
 * long-press menu. BrokerRecordsScreen loads the list from BrokerStore, caching it on a refresh
 * counter plus the selected date and time id. Each RecordRowCard reports a successful delete
 * through onChanged, which bumps that counter so the list is read again. For type 2 records, the
 * tap consults the bet database and ShiftRepositoryHolder before choosing which activity to start.
 */
package com.synerel.two_d_admin

import android.widget.Toast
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs

@Composable
fun BrokerRecordsScreen(brokerName: String) {
    // Its value matters only as a remember key below; each increment forces BrokerStore to be
    // queried again.
    var refresh by remember { mutableStateOf(0) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Date and time id are read from prefs on each recomposition, so if either has changed the
    // remember below reloads even without a refresh bump.
    val selectedDate = SellerPrefs.getSelectedDate(ctx)
    val selectedTimeId = SellerPrefs.getCurrentSalesTimeId(ctx)
    // The query runs inside composition, and the cached list is reused until one of the three keys
    // changes.
    val records = remember(refresh, selectedDate, selectedTimeId) { BrokerStore.getAllRecordsForDateSession(selectedDate, selectedTimeId) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("တင်ကွက်စာရင်း", style = MaterialTheme.typography.titleLarge)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // index is the row's position in the current list, so row numbers shift after a delete
            // reloads it.
            itemsIndexed(records) { index, rec ->
                // Bumping refresh reloads the records after a change
                RecordRowCard(index, rec) { refresh++ }
            }
        }
    }
}

@Composable
fun RecordRowCard(index: Int, rec: BrokerStore.Record, onChanged: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.pointerInput(index, rec) {
            detectTapGestures(
                onTap = {
                    val recIndex = index.toString().padStart(2, '0')
                    val label = "$recIndex (${rec.timeOfDay} ${rec.date})"
                    when (rec.type) {
                        2 -> {
                            // SHIFT: parent may contain nested items; if any child indicates a direct Rich2DEntity, open Rich2dDetailActivity
                            val parentId = runCatching { java.util.UUID.fromString(rec.id) }.getOrNull()
                            // The DAO result is used directly as a list, so the lookup completes
                            // inside the tap handler.
                            val children = parentId?.let { com.synerel.two_d_admin.bet.data.AppDatabase.get(context).betDao().childrenOf(it) }.orEmpty()
                            // get() is called only after the holder reports that it is
                            // initialized.
                            if (com.synerel.two_d_admin.shifty.data.ShiftRepositoryHolder.isInitialized()) {
                                val r = com.synerel.two_d_admin.shifty.data.ShiftRepositoryHolder.get()
                                val anyRich2d = children.any { ch -> r.getRich2DIfExists(ch.id) != null }
                                if (anyRich2d) {
                                    // The first child with a match supplies the bet_id extra;
                                    // parentId is used only if that search comes back empty.
                                    val betId = children.firstOrNull { ch -> r.getRich2DIfExists(ch.id) != null }?.id ?: parentId
                                    val intent = android.content.Intent(context, Rich2dDetailActivity::class.java).apply {
                                        putExtra("bet_id", betId.toString())
                                    }
                                    (context as? android.app.Activity)?.startActivity(intent)
                                } else {
                                    // No Rich2D found under this SHIFT parent: fall back to generic details
                                    com.synerel.two_d_admin.shared.ui.BetDetailsActivity.start(context, rec.id, rec.type, label)
                                }
                            } else {
                                // Repositories not ready: as a safe fallback open generic details
                                com.synerel.two_d_admin.shared.ui.BetDetailsActivity.start(context, rec.id, rec.type, label)
                            }
                        }
                        else -> {
                            com.synerel.two_d_admin.shared.ui.BetDetailsActivity.start(context, rec.id, rec.type, label)
                        }
                    }
                },
                onLongPress = { menuExpanded = true }
            )
        },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text((index.toString().padStart(2, '0')) + " ", color = Color(0xFF1565C0), fontWeight = FontWeight.Bold)
            // Map the record's sales time id -> name for label display
            val timeMap = SalesTimeStore.getSalesTimes(context).associateBy { it.id }
            // Falls back to the raw timeOfDay id when SalesTimeStore has no entry with that id.
            val timeName = timeMap[rec.timeOfDay]?.name ?: rec.timeOfDay
            // A timestamp of 14:05:09 is shown as 2:05:09 after the name and date; an empty
            // timestamp drops the time part entirely.
            val timeLabel = if (rec.timestamp.isNotEmpty()) "$timeName ${rec.date} ${to12h(rec.timestamp)}" else "$timeName ${rec.date}"
            Text(text = timeLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // %,d groups thousands with the default locale's separator, so 1234567 shows as
            // 1,234,567 in an English locale.
            Text(text = " Total ${"%,d".format(rec.total)}", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            DropdownMenuItem(text = { Text("ပေးပို့မယ်") }, onClick = {
                shareRecord(context, rec)
                menuExpanded = false
            })
            DropdownMenuItem(text = { Text("ပယ်ဖျက်မယ်") }, onClick = {
                val ok = BrokerStore.softDeleteRecord(rec.type, rec.id)
                if (ok) {
                    Toast.makeText(context, "ဖျက်လိုက်ပါပြီ", Toast.LENGTH_SHORT).show()
                    onChanged()
                } else {
                    Toast.makeText(context, "ဖျက်မရပါ", Toast.LENGTH_SHORT).show()
                }
                menuExpanded = false
            })
        }
    }
}

// Simple helper to convert HH:mm:ss to h:mm:ss (12-hour)
private fun to12h(ts: String): String {
    // Any parse or format failure returns ts unchanged, so a malformed timestamp still appears as
    // stored. For example, 14:05:09 becomes 2:05:09 and 00:30:00 becomes 12:30:00.
    return try {
        val inFmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        // The output pattern uses the default locale, matching the input parser.
        val outFmt = java.text.SimpleDateFormat("h:mm:ss", java.util.Locale.getDefault())
        val d = inFmt.parse(ts)
        outFmt.format(d)
    } catch (_: Exception) { ts }
}
