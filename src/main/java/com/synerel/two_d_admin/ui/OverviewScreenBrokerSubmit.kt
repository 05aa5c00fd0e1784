package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BreakSnapshotStore
import com.synerel.two_d_admin.store.BrokerStore

/**
 * Builds the picker's onPick callback, which takes the chosen broker name. The callback saves the
 * broker, its submission for the current date and time, and a snapshot of the left table with an
 * empty second list. It then closes the picker in every case.
 */
internal fun OverviewScreenBrokerSubmit(
    appState: AppState,
    aggregated: List<Pair<String, Int>>,
    breakAmount: Int,
    rightTableData: List<Pair<String, Int>>,
    context: Context,
    leftTableData: List<Pair<String, Int>>,
    refreshVersion: MutableState<Int>,
    showBrokerPicker: MutableState<Boolean>
): (String) -> Unit = { brokerName ->
    // Read the totals submitted so far
    val currentSubmittedTotals = BrokerStore.getSubmittedTotals(appState.currentTime, appState.currentDateString)

    // Debug logging
    android.util.Log.d("OverviewScreen", "=== SUBMIT DEBUG ===")
    android.util.Log.d("OverviewScreen", "Broker: $brokerName")
    android.util.Log.d("OverviewScreen", "Date: ${appState.currentDateString}, Time: ${appState.currentTime}")
    android.util.Log.d("OverviewScreen", "Aggregated data: $aggregated")
    android.util.Log.d("OverviewScreen", "Break amount: $breakAmount")
    android.util.Log.d("OverviewScreen", "Current submitted totals: $currentSubmittedTotals")

    // Submit the RIGHT (တင်) table data
    val dataToSubmit = rightTableData
    android.util.Log.d("OverviewScreen", "Submitting right table (တင်ကွက်) data: $dataToSubmit")

    if (dataToSubmit.isNotEmpty()) {
        // Save the broker
        BrokerStore.addBroker(brokerName)

        // Save the submission with the actual data being submitted
        BrokerStore.addSubmission(brokerName, appState.currentDateString, appState.currentTime, dataToSubmit)

        // Save break snapshot from LEFT table
        BreakSnapshotStore.save(context, appState.currentDateString, appState.currentTime, leftTableData, listOf())
        // Makes readers keyed on refreshVersion reload the stores they depend on.
        refreshVersion.value++ // 🔥 Trigger recomposition
        Toast.makeText(context, "$brokerName သို့ စာရင်းပို့ပြီးပါပြီ", Toast.LENGTH_SHORT).show()

        // Verify what was actually saved
        val verifySubmitted = BrokerStore.getSubmittedTotals(appState.currentTime, appState.currentDateString)
        // The totals are read again after saving so the log shows them before and after the
        // submit.
        android.util.Log.d("OverviewScreen", "After submit, submitted totals: $verifySubmitted")
    } else {
        // An empty right table writes nothing. The picker still closes below.
        android.util.Log.d("OverviewScreen", "No data to submit!")
        Toast.makeText(context, "တင်ရန် စာရင်းမရှိတော့ပါ", Toast.LENGTH_SHORT).show()
    }

    showBrokerPicker.value = false
}
