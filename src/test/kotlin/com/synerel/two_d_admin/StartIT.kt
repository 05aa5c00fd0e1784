/*
 * Prints the launched activity's class name along with whatever screenshot returns for it, under a
 * name built from that class. No assertion is made, so the run fails only on an exception or a
 * missing launch intent. It calls BackendStub.start instead of freshBackend.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.stub.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the backend stand-in up, the launcher activity opened in Robolectric, a screenshot saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartIT {
    @Test
    fun start() {
        BackendStub.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { sc ->
            idleUntil { true }
            sc.onActivity { println("START: ${it.javaClass.simpleName} -> " + screenshot(it, "start-" + it.javaClass.simpleName)) }
        }
    }
}
