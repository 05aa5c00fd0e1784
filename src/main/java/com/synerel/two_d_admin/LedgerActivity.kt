package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.ledger.PayoutScreen

class LedgerActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The whole screen is Compose content, wrapped in MaterialTheme so that Surface and
        // PayoutScreen draw with the theme's colors and typography.
        setContent {
            MaterialTheme {
                Surface {
                    val appState = rememberAppState()
                    // Back from the payout screen finishes this activity, which returns to
                    // whatever screen launched it.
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
