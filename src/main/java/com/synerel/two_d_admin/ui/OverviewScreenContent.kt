/*
 * Shows the overview screen: a left list of aggregated numbers and amounts, a right list of the
 * rows to submit, a footer total and two action buttons. The left list is built in stages: saved
 * breaks for the date and a frozen first snapshot feed computeLeftForAggregation, that result is
 * merged with the two break values, and the merged list feeds a break amount for the picker. Both
 * buttons navigate only by writing a broker name into shouldNavigateToBroker; a later composition
 * applies the change to appState and clears it. The broker picker, when open, submits through the
 * callback from OverviewScreenBrokerSubmit.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BreakSnapshotStore
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SavedBreakStore

/**
 * The three MutableState parameters are shared with the caller, so writes here (the refresh
 * counter, the picker flag, the navigation trigger) are seen outside this composable.
 */
@Composable
internal fun OverviewScreenContent(
    leftTableData: List<Pair<String, Int>>,
    rightTableData: List<Pair<String, Int>>,
    isToday: Boolean,
    refreshVersion: MutableState<Int>,
    showBrokerPicker: MutableState<Boolean>,
    shouldNavigateToBroker: MutableState<String?>,
    appState: AppState,
    isFtValue: Boolean,
    context: Context
) {
    // by-date remaining breaks
    val allBreaks = remember(appState.currentDateString, appState.break_4_30, appState.break_12_00) {
        // The lambda reads only the date, but the two break values are also keys, so changing
        // either one makes this re-read the store.
        SavedBreakStore.getBreaksForDate(appState.currentDateString)
    }

    // freeze previous AM snapshot
    val frozenLeft = remember(appState.currentDateString) {
        // Keyed only on the date, so snapshots saved later on the same date (for example by a
        // submit below) don't replace this value until the date changes.
        BreakSnapshotStore.getFirst(context, appState.currentDateString, Ex.TITLE_430AM)
    }

    // remember compares its keys with equals, so a new left table with equal contents doesn't
    // trigger a recompute.
    val leftForAgg = remember(
        isToday, appState.currentDateString, allBreaks, leftTableData, frozenLeft
    ) {
        // Picks what to aggregate based on isToday: either the live left
        // table or the frozen snapshot together with the date's saved breaks.
        computeLeftForAggregation(
            isToday = isToday,
            dateKey = appState.currentDateString,
            allBreaksForDate = allBreaks,
            leftTableData = leftTableData,
            frozenLeft = frozenLeft
        )
    }

    // The logging sits inside remember, so it runs only when the aggregation is recomputed, not on
    // every recomposition.
    val aggregated = remember(leftForAgg, appState.break_4_30, appState.break_12_00) {
        val aggregatedList = mergeAndAggregate(leftForAgg, appState.break_4_30, appState.break_12_00)
        
        // Debug aggregation
        android.util.Log.d("AggregationDebug", "=== AGGREGATION DEBUG ===")
        android.util.Log.d("AggregationDebug", "Input left: ${leftForAgg.size} items")
        android.util.Log.d("AggregationDebug", "4:30 warrior: ${appState.break_4_30}")
        android.util.Log.d("AggregationDebug", "12:00 warrior: ${appState.break_12_00}")
        android.util.Log.d("AggregationDebug", "Output aggregated: ${aggregatedList}")
        android.util.Log.d("AggregationDebug", "=== END DEBUG ===")
        
        // The list is the block's result; the logging above doesn't change it.
        aggregatedList
    }

    // by-total break for aggregated
    val breakAmount = remember(
        aggregated,
        appState.wholeM_selection, appState.wholeS_text,
        appState.tensM_selection, appState.tensS_text,
        appState.breakM_selection, appState.breakS_selection
    ) {
        // The result is used on this screen only as an argument to the picker's submit callback.
        computeBreakByTotalAm60(
            aggregated = aggregated,
            wholeMode = appState.wholeM_selection,
            wholeSEntries = appState.wholeS_text,
            tensMode = appState.tensM_selection,
            tensSEntries = appState.tensS_text,
            breakM = appState.breakM_selection,
            breakS = appState.breakS_selection
        )
    }

    // right rows (converted to match LuckyOne table data type)
    val rightRows = rightTableData.map { (number, amount) ->
        LvItem(tcolIdList[0], number).also {
            it.nText2d = number
            it.breakNumber = number
            it.subData = amount
            it.whole = false
            // A row is lucky only when isFtValue is true and its number is "36" or "63"; with
            // isFtValue false no row is marked. This is the same rule as in the left pane.
            it.isLucky = isFtValue && (number == "36" || number == "63")
        }
    }

    // broker list + picker
    val brokerNames = remember {
        // remember has no keys, so this copy of the broker list is taken at first composition and
        // doesn't pick up brokers that the green button adds later.
        BrokerStore.getBrokers().toMutableStateList()
    }
    
    // Watch for navigation trigger
    val navigateToBroker = shouldNavigateToBroker.value
    // Reading the state's value here subscribes this composable to it, so a button setting a name
    // causes a recomposition in which this block runs.
    if (navigateToBroker != null) {
        // Set OverviewPage navigation flag and navigate to Broker tab
        appState.fromOverviewToLuckyOne = true
        appState.selectedBrokerName = navigateToBroker
        appState.currentScreen = 3 // Navigate to Broker tab (index 3)
        // Clearing the trigger keeps the navigation from repeating on the next recomposition.
        shouldNavigateToBroker.value = null // Clear the trigger
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 96.dp)
    ) {
        // Show spinning circle loader during debouncing
        if (appState.isTenSLoader || appState.isBreakSLoader) {
            // While either loader flag is set, the spinner replaces both lists and the footer; the
            // picker dialog is outside this Column and can still show.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color(0xFF4CAF50)
                )
            }
        } else {

        // weight(1f) gives the two lists all vertical space left after the footer, and each list
        // takes half the width.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // LEFT PANE (shows 4:30 & 12:00 "00" markers when aggregated)
            LazyColumn(Modifier.weight(1f)) {
                // Keys are the numbers, so they must be unique within aggregated, because
                // LazyColumn rejects duplicate keys. Only the "00" row gets the current time as
                // its marker.
                items(aggregated, key = { it.first }) { (number, amount) ->
                    val marker = if (number == "00") appState.currentTime else null
                    val isLucky = isFtValue && (number == "36" || number == "63")
                    LvRowFromStrings(
                        number = number,
                        amount = amount.toString(),
                        rowMarker = marker,
                        lucky = isLucky
                    )
                }
            }

            Spacer(Modifier.width(8.dp))
            VerticalDivider()

            // RIGHT PANE (တင်ကွက်)
            LazyColumn(Modifier.weight(1f)) {
                // Each row's tText is its key, so tText values must be unique within rightRows.
                items(rightRows, key = { it.tText }) { row ->
                    LvRowHighlightOnly(row)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Footer with bold border
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Black)
                .padding(6.dp)
        ) {
            // စုစုပေါင်း = total of the right table
            FooterRow("စုစုပေါင်း", rightTableData.sumOf { it.second }.toString())
            Spacer(Modifier.height(8.dp))

            // two bold buttons row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Green button - Broker Submit
                Button(
                    onClick = {
                        // Submit the RIGHT (တင်) table data under a new broker, then open it
                        val dataToSubmit = rightTableData
                        if (dataToSubmit.isNotEmpty()) {
                            // The name comes from the stored broker count: with two brokers saved,
                            // this gives "Broker 3".
                            val brokerName = "Broker ${BrokerStore.getBrokers().size + 1}"

                            // Save the broker
                            BrokerStore.addBroker(brokerName)

                            // Save the submission with the actual data being submitted
                            BrokerStore.addSubmission(brokerName, appState.currentDateString, appState.currentTime, dataToSubmit)

                            // Save break snapshot from LEFT table
                            BreakSnapshotStore.save(context, appState.currentDateString, appState.currentTime, leftTableData, listOf())
                            // The increment notifies any composable that reads the shared counter
                            // and lets it pick up the new submission.
                            refreshVersion.value++ // Trigger recomposition
                            Toast.makeText(context, "$brokerName သို့ စာရင်းပို့ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            // Navigation happens through the trigger block above on the next
                            // recomposition. The picker callback does not navigate; it closes the
                            // dialog instead.
                            shouldNavigateToBroker.value = brokerName
                        } else {
                            // With an empty right table nothing is saved and no navigation is
                            // requested.
                            Toast.makeText(context, "တင်ရန် စာရင်းမရှိတော့ပါ", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF66BB6A)),
                    content = {
                        BrokerButtonContent()
                    }
                )

                Button(
                    onClick = {
                        val brokers = BrokerStore.getBrokers()
                        if (brokers.isNotEmpty()) {
                            // Get the last (latest) broker name
                            val latestBroker = brokers.last()
                            // Uses the same trigger path as the green button, with the last name
                            // that getBrokers() returns.
                            shouldNavigateToBroker.value = latestBroker
                        } else {
                            // With no brokers stored there is nowhere to go, so only a toast is
                            // shown.
                            Toast.makeText(context, "တင်ကွက် စာရင်းမရှိသေးပါ", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFEE58)),
                    content = {
                        SubmittedListButtonContent()
                    }
                )
            }
        }
        }
    }

    // Broker picker: submits the right table to the chosen broker
    if (showBrokerPicker.value) {
        // The onPick callback is rebuilt on each composition, so it captures the current right
        // table, left table and aggregation. Dismissing only clears the flag, while a pick saves
        // the submission and then clears the flag.
        BrokerPickerDialog(
            brokers = brokerNames,
            onDismiss = { showBrokerPicker.value = false },
            onPick = OverviewScreenBrokerSubmit(
                appState,
                aggregated,
                breakAmount,
                rightTableData,
                context,
                leftTableData,
                refreshVersion,
                showBrokerPicker
            )
        )
    }
}
