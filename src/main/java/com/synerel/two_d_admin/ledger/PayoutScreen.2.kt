package com.synerel.two_d_admin.ledger

import androidx.compose.runtime.MutableState

// Read and write helpers that get and set the screen's mutable state
// (sort flag, number filter, aggregated rows, loading and refreshing flags, and winning number).
private fun readSortByAmount(sortByAmountDelegate: MutableState<Boolean>): Boolean = sortByAmountDelegate.value

/**
 * Each writer assigns the state's value, so composables that read the same state recompose; each
 * reader records that dependency when it is called during composition.
 */
private fun writeSortByAmount(sortByAmountDelegate: MutableState<Boolean>, value: Boolean) {
    sortByAmountDelegate.value = value
}

private fun readNumberFilter(numberFilterDelegate: MutableState<String>): String = numberFilterDelegate.value

private fun writeNumberFilter(numberFilterDelegate: MutableState<String>, value: String) {
    numberFilterDelegate.value = value
}

private fun readAggregatedData(aggregatedDataDelegate: MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> =
    aggregatedDataDelegate.value

private fun writeAggregatedData(
    aggregatedDataDelegate: MutableState<List<Pair<String, Int>>>,
    value: List<Pair<String, Int>>
) {
    // Compose observes only this assignment, so changing the passed list in place afterwards would
    // not trigger recomposition; hand over a fresh list.
    aggregatedDataDelegate.value = value
}

private fun readIsLoading(isLoadingDelegate: MutableState<Boolean>): Boolean = isLoadingDelegate.value

private fun writeIsLoading(isLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingDelegate.value = value
}

private fun readIsRefreshing(isRefreshingDelegate: MutableState<Boolean>): Boolean = isRefreshingDelegate.value

private fun writeIsRefreshing(isRefreshingDelegate: MutableState<Boolean>, value: Boolean) {
    isRefreshingDelegate.value = value
}

private fun readWinningNumber(winningNumberDelegate: MutableState<String>): String = winningNumberDelegate.value

private fun writeWinningNumber(winningNumberDelegate: MutableState<String>, value: String) {
    winningNumberDelegate.value = value
}
