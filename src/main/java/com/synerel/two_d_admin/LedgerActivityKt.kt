@file:JvmName("LedgerActivityKt")

package com.synerel.two_d_admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun rememberAppState(): AppState {
    // Reading LocalContext is why this function must be called from a composable.
    val context = LocalContext.current
    
    // Initialize the context if not already initialized
    if (AppState.appContext == null) {
        // The application context is stored rather than the activity, so the static field never
        // keeps a finished activity alive.
        AppState.appContext = context.applicationContext
    }
    
    // A fresh state is created on every composition
    return AppState()
}
