/*
 * Shows the settings screen in a Compose activity: on creation it builds an AppState, gives
 * AppState the application context, and renders SettingsScreen inside a Material theme.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.accounts.SettingsScreen
import com.synerel.two_d_admin.ledger.AppState

class AccountActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface {
                    // ✅ AppState Compose ထဲမှာ create
                    val appState = AppState()
                    AppState.setAppContext(applicationContext)
                    // Settings screen
                    SettingsScreen(appState) {
                        // Runs whenever SettingsScreen invokes its trailing lambda; finishing
                        // removes this activity.
                        finish() // screen ant jay ko finish a chwar
                    }
                }
            }
        }
    }
}
