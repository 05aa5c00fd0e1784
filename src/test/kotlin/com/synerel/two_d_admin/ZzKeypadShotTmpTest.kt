package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.keypad.AdminKeypadActivity
import com.synerel.two_d_admin.utils.CopyLogic
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzKeypadShotTmpTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun shot() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<AdminKeypadActivity>(Intent(ctx, AdminKeypadActivity::class.java).putExtra("sub_user_name", "mgmg")).use { sc ->
            listOf("1","2","5","0","0","OK","3","4","R","1","0","0","/","2","0","0","OK","5").forEach { compose.onNodeWithTag("key_$it").performClick() }
            compose.waitForIdle()
            sc.onActivity { println("SHOT " + screenshot(it, "kp-main")) }
            compose.onNodeWithContentDescription("toggle").performClick()
            compose.waitForIdle()
            sc.onActivity { println("SHOT " + screenshot(it, "kp-keywords")) }
            compose.onNodeWithText("ထိပ်").performClick()
            listOf("1","0").forEach { compose.onNodeWithTag("key_$it").performClick() }
            compose.waitForIdle()
            sc.onActivity { println("SHOT " + screenshot(it, "kp-kw-typed")) }
            compose.onNodeWithTag("key_OK").performClick()
            compose.waitForIdle()
            sc.onActivity { println("SHOT " + screenshot(it, "kp-kw-ok")) }
        }
        freshBackend()
        ActivityScenario.launch<ClipboardConfirmationActivity>(Intent(ctx, ClipboardConfirmationActivity::class.java)
            .putExtra("parse_result", CopyLogic.parse("12 500\n34R100\nပါဝါ 50")).putExtra("sub_user_name", "mgmg").putExtra("session_name", "12:00 PM")).use { sc ->
            idleUntil { true }
            sc.onActivity { println("SHOT " + screenshot(it, "clip-confirm")) }
        }
    }
}
