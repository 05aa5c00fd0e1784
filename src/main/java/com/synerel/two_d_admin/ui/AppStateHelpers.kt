/*
 * Creates one AppState that is kept across recompositions and gives AppState the application
 * context when that instance is first made.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun rememberAppState(): AppState {
    val context = LocalContext.current
    return remember {
        AppState().also { AppState.setAppContext(context.applicationContext) }
    }
}
