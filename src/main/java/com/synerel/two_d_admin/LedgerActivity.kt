package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.ledger.PayoutScreen
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.synerel.two_d_admin.ledger.AppState

/**
 * Hosts the payout screen in Compose, and its back action ends the activity through finish().
 */
class LedgerActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            MaterialTheme {
                Surface {
                    // rememberAppState sets the shared AppState.appContext before it builds the
                    // state that PayoutScreen receives.
                    val appState = rememberAppState()
                    PayoutScreen(
                        appState = appState,
                        onBack = {
                            finish()
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun rememberAppState(): AppState {
    val context = LocalContext.current
    
    // Initialize the context if not already initialized
    if (AppState.appContext == null) {
        // The application context is stored instead of the activity context, so the static field
        // does not keep a finished activity alive.
        AppState.appContext = context.applicationContext
    }
    
    // A fresh state is created on every composition
    return AppState()
}
