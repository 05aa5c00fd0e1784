/*
 * Shows the items of one rich 2D bet in BetItemsScreen, titled with the raw "bet_id" extra.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.shared.ui.BetItemsScreen
import com.synerel.two_d_admin.shifty.data.ShiftRepositoryHolder
import java.util.UUID

/** The rich 2D entry of one bet (extra "bet_id"): its numbers and total. */
class Rich2dDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ShiftRepositoryHolder.init(applicationContext)
        val betId = intent.getStringExtra("bet_id") ?: ""
        // runCatching turns a missing or malformed id into null, so the screen opens with no items
        // instead of crashing; the repository is initialised just above because the lookup uses
        // it.
        val entry = runCatching { UUID.fromString(betId) }.getOrNull()
            ?.let { ShiftRepositoryHolder.get().getRich2DIfExists(it) }
        setContent {
            MaterialTheme {
                Surface {
                    BetItemsScreen(title = betId, items = entry?.items.orEmpty())
                }
            }
        }
    }
}
