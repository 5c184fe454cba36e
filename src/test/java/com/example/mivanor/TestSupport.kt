package com.example.mivanor

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import com.example.mivanor.helper.CommonCallbackHelper
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.TestApi
import com.example.stubs.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the app's background work and the main looper run until [done], at most [seconds]. */
fun ComposeTestRule.settleUntil(seconds: Int = 20, done: () -> Boolean) {
    // The deadline is real time, since the background work runs on real threads.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // Throws IllegalStateException once the time is up, naming the limit.
        check(System.currentTimeMillis() < end) { "not reached within $seconds s" }
        Thread.sleep(50)
        // The main looper's clock moves on with real time, so posted delays come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    waitForIdle()
}

/** The backend requests of the run so far, without the ones that repeat on timers. */
fun apiCalls() = StubServer.requestLog().filterNot { it.endsWith("/heartbeat") || it == "GET /" }

/**
 * The app keeps process-wide state (callbacks, session, preferences) that Robolectric does not
 * reset between tests; each test starts without it and with the seed data on the server. Outer
 * rule (order 0), so it runs after the activity is closed.
 */
class AppStateReset : ExternalResource() {
    override fun after() {
        // Work the test started may still be talking to the server: let it finish first.
        var seen = -1
        // Stops once the log has not grown for a whole second; the first pass always sleeps,
        // because seen starts at -1.
        while (StubServer.requestLog().size != seen) {
            seen = StubServer.requestLog().size
            Thread.sleep(1000)
        }
        CommonCallbackHelper.mCommonCallbacks.clear()
        TestApi.close()
        // Clears the held preferences instance, so the next test does not reuse this test's
        // values.
        SharedPreferenceUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StubServer.resetToSeed()
        // FileProvider keeps each authority's roots, which are this test's folders, for the process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
