/*
 * Shows SummaryScreen inside a Material 3 theme and surface, and passes it a callback that ends
 * this activity.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class SummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // When SummaryScreen invokes this trailing lambda, finish() closes the
                    // activity.
                    SummaryScreen {
                        finish()
                    }
                }
            }
        }
    }
}
