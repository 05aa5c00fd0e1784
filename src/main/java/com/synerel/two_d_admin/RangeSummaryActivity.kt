package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class RangeSummaryActivity : ComponentActivity(){
    override fun onCreate (savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        // A missing "user_id" extra gives 0, so the screen must treat 0 as no user.
        val userId = intent.getIntExtra("user_id",0)
        // Null when the extra is absent; passed through to the screen unchanged.
        val baseDate = intent.getStringExtra("base_date")

        setContent{
            MaterialTheme{
                Surface {
                    RangeSummaryScreen(
                        onBack = { finish() },
                        userId = userId,
                        baseDate = baseDate
                    )
                }
            }
        }
    }

}
