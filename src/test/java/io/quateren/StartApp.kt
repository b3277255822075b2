package io.quateren

import android.app.Activity
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start example (README): runs the app in Robolectric, its host here, from the manifest's
 * launcher activity, and prints what it did. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.register()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("launched ${activity.javaClass.simpleName}, showing ${activity.resources.getResourceEntryName(R.layout.init_layout)}")

        val started = shadowOf(app).nextStartedService
        println("it started ${started.component!!.className}")
        val service = Robolectric.buildService(CoreRunnerService::class.java, started).create().get()
        // Blocks until the service's core has finished starting, so the evaluation below sees its
        // app object.
        val core = runBlocking { service.core.await() }
        println("the core runner ran assets/$CORE_SCRIPT_ASSET; its app object: " +
            core.evaluateJavaScriptAsync("JSON.stringify(app)").get())
        service.onDestroy()
    }
}
