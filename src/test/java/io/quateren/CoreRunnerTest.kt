/*
 * Robolectric tests checking that a boot broadcast creates the runner's channel and starts
 * CoreRunnerService, that a broadcast with no action starts nothing, and that core handlers answer
 * over their ports with results and with errors.
 */
package io.quateren

import android.app.NotificationManager
import android.content.Intent
import io.quateren.jsengine.ops.RandomFn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.Serializable

@RunWith(RobolectricTestRunner::class)
class CoreRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only tests that build a harness set this, so tearDown closes it when there is one.
     */
    private var core: CoreHarness? = null

    @After
    fun tearDown() {
        core?.close()
    }

    @Test
    fun broadcastWithActionStartsCoreRunner() {
        InitOnBoot().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.core_runner_channel), notifications!!.getNotificationChannel("core_runner").name)
        // Robolectric records started services; the next one must be CoreRunnerService.
        assertEquals(CoreRunnerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun broadcastWithoutActionStartsNothing() {
        InitOnBoot().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * The argument shape sent to the delay port.
     */
    @Serializable
    data class Millis(val millis: Long)

    @Test
    fun scriptCallsHandlersOverPorts() {
        val core = CoreHarness().also { core = it }
        val random = core.raw("crypto_random", RandomFn.NumOfBytesArgs(16))
        assertNull(random.err)
        assertEquals(16, random.res.size)

        val started = System.nanoTime()
        val delayed = core.raw("delay", Millis(300))
        assertNull(delayed.err)
        /**
         * 300 ms is 300,000,000 ns; the reply must not arrive any sooner.
         */
        assertTrue(System.nanoTime() - started >= 300_000_000)

        /**
         * A negative byte count gives an error reply whose res is empty rather than absent.
         */
        val failed = core.raw("crypto_random", RandomFn.NumOfBytesArgs(-1))
        assertNotNull(failed.err)
        assertEquals(0, failed.res.size)
    }
}
