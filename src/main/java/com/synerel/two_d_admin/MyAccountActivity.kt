package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class MyAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // Closing the activity on back returns to whichever screen started it; the
                    // composable holds no navigation of its own.
                    MyAccountScreen(onBack = { finish() })
                }
            }
        }
    }
}
