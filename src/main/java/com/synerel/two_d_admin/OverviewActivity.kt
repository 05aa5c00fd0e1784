/*
 * Hosts OverviewScreenHost in Compose, after giving AppState the application context. One AppState
 * instance is kept for the life of the activity. Because it is the same instance, onRestart can
 * tell it to reload when the user comes back from another screen.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ui.OverviewScreenHost

/** The break screen (dashboard btnBreak). */
class OverviewActivity : ComponentActivity() {
    private val appState = AppState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppState.setAppContext(applicationContext)
        setContent {
            MaterialTheme {
                Surface {
                    OverviewScreenHost(appState)
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the broker pages: reload the totals and what was submitted.
        appState.notifyDataChanged()
    }
}
