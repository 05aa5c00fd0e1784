/*
 * Wraps OverviewScreen so that its broker navigation callback starts BrokerListActivity through
 * the composition's current context.
 */
package com.synerel.two_d_admin.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.synerel.two_d_admin.BrokerListActivity
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun OverviewScreenHost(appState: AppState) {
    val context = LocalContext.current
    OverviewScreen(
        appState = appState,
        onNavigateBroker = {
            context.startActivity(Intent(context, BrokerListActivity::class.java))
        }
    )
}
