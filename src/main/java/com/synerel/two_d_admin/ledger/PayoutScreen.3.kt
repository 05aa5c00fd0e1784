package com.synerel.two_d_admin.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.store.SellerPrefs

// Shows the entries for one number on the selected date and sales time, with a top bar and a list.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberDetailScreen(
    appState: AppState,
    number: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Unlike the time name, the date and sales-time id are re-read on every recomposition. The id
    // is matched against each list's time field.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)

    // GET SAVED PREFS
    val prefs = remember { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE) }
    // With no keys this is read once while the screen stays composed, so a later change to the
    // saved time name shows only after re-entry. A missing value becomes an empty string and the
    // header shows empty brackets.
    val salesTimeName = remember { prefs.getString("selected_time_str", "") ?: "" }

    // FORMATTING DATE
    val displayDate = remember(selectedDate) {
        // Turns a year-month-day string into day-month-year for the header. If parsing throws or
        // returns null, the raw stored string is shown instead.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault())
            val date = inputFormat.parse(selectedDate)
            if (date != null) outputFormat.format(date) else selectedDate
        } catch (e: Exception) {
            selectedDate // Error ဖြစ်ရင် ပုံမှန်အတိုင်း ပြမယ်
        }
    }

    // One row per matching item rather than per customer, so a customer whose list holds this
    // number twice shows twice. Items with amount zero or below are skipped, and nothing is summed
    // here. The keys make this recompute when the lists, date, sales time or number change.
    val entries = remember(appState.allLists, selectedDate, salesTimeId, number) {
        appState.allLists
            .filter { it.date == selectedDate && it.time == salesTimeId }
            .flatMap { entry ->
                entry.items.filter { it.first == number && it.second > 0 }
                    .map { entry.customerName to it.second }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {  },
                navigationIcon = {
                    IconButton(
                        onClick = onBack
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // DATE + NUMBER HEADER
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ရက်စွဲကို dd-MM-yyyy ပုံစံနဲ့ ပြပေးမယ်
                Text(text = "နေ့စွဲ : $displayDate ($salesTimeName)", fontWeight = FontWeight.Bold)

                Text(
                    text = number,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp)
            ) {
                // Both header cells share width equally, matching the two weighted cells in each
                // row so the columns line up.
                Text("အမည်", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // The weight lets the list take the height left under both headers and scroll within
            // it.
            LazyColumn(
                modifier = Modifier.weight(1f)
            ) {
                items(entries) { (name, amount) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .padding(vertical = 14.dp)
                    ) {
                        Text(
                            text = name,
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = formatMoney(amount),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                    // A divider follows every row, including the last.
                    HorizontalDivider(color = Color.LightGray)
                }
            }
        }
    }
}
