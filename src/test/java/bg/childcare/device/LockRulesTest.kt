/*
 * Plain JVM tests of pure policy objects: when an app is blocked, the volume key exit sequence,
 * which window counts as foreground, when a call notification may open, and the refresh delay.
 * Each helper fixes most arguments so that a case differs in one input.
 */
package bg.childcare.device

import android.app.Notification
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import bg.childcare.blocking.RestrictionRefreshPolicy
import bg.childcare.device.BlockingWindowPolicy.ApplicationWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LockRulesTest {
    /**
     * Fixes the chosen set to "chosen", the own set to "own", the current boot to 1 and the
     * current time to 1_000L, as the grant cases below show.
     */
    private fun blocks(
        packageName: String = "game",
        deadline: Long = 0L,
        grantBoot: Int = 1,
        learningMode: Boolean = true,
        nightLocked: Boolean = false,
        enabled: Boolean = true,
    ) = AppBlockingPolicy.shouldBlock(
        packageName, setOf("chosen"), setOf("own"), enabled, deadline, grantBoot, 1, 1_000L, learningMode, nightLocked,
    )

    @Test
    fun blockingFollowsGrantBootNightAndMode() {
        assertTrue(blocks())
        // A grant keeps the app open only while its deadline is strictly later than the current
        // time, so 1_000L blocks again.
        assertFalse(blocks(deadline = 1_001L))
        assertTrue(blocks(deadline = 1_000L))
        // A timed grant from another boot has no meaning; an unlimited one stays.
        assertTrue(blocks(deadline = 5_000L, grantBoot = 0))
        assertFalse(blocks(deadline = Long.MAX_VALUE, grantBoot = 0))
        // Night lock overrides even an unlimited grant.
        assertTrue(blocks(deadline = Long.MAX_VALUE, nightLocked = true))
        // The app's own package is never blocked, even at night, and a disabled policy blocks
        // nothing.
        assertFalse(blocks(packageName = "own", nightLocked = true))
        assertFalse(blocks(enabled = false, nightLocked = true))
        // Outside learning mode only chosen packages are blocked.
        assertFalse(blocks(learningMode = false))
        assertTrue(blocks(packageName = "chosen", learningMode = false))
    }

    /**
     * press is the time from down to up; device and repeat apply to the up event.
     */
    private data class Click(val key: Int, val at: Long, val press: Long = 50L, val device: Int = 0, val repeat: Int = 0)

    /**
     * Sends down at at and up at at + press; the non-short-circuit or makes both events reach the
     * sequence, and the result is true for the click that completes it.
     */
    private fun completes(clicks: List<Click>): List<Boolean> {
        val volume = VolumeRecoverySequence()
        return clicks.map {
            volume.onKey(KeyEvent.ACTION_DOWN, it.key, 0, it.at, it.device) or
                volume.onKey(KeyEvent.ACTION_UP, it.key, it.repeat, it.at + it.press, it.device)
        }
    }

    @Test
    fun volumeExitNeedsThreeShortUpsThenDownFromOneDeviceWithinFiveSeconds() {
        val up = KeyEvent.KEYCODE_VOLUME_UP
        val down = KeyEvent.KEYCODE_VOLUME_DOWN
        // Three Up clicks 100 ms apart, then the given Down click. For example, with six Ups the
        // fourth Up at 300 ms restarts the count, so Ups at 300, 400 and 500 followed by Down at
        // 600 complete it.
        fun exit(last: Click = Click(down, 400L)) = listOf(Click(up, 0L), Click(up, 100L), Click(up, 200L), last)
        assertEquals(listOf(false, false, false, true), completes(exit()))
        // A Down at 5_100 ms is more than five seconds after the first Up at 0, so the sequence
        // fails.
        assertFalse(completes(exit(Click(down, 5_100L))).last())
        // A 700 ms press is not short, another device id breaks the sequence, and a repeated up
        // does not count.
        assertFalse(completes(exit(Click(down, 400L, press = 700L))).last())
        assertFalse(completes(exit(Click(down, 400L, device = 2))).last())
        assertFalse(completes(exit(Click(down, 400L, repeat = 1))).last())
        // A stray Up where Down was due counts as the first Up of a new sequence.
        assertEquals(List(6) { false } + true, completes(List(6) { Click(up, it * 100L) } + Click(down, 600L)))
    }

    @Test
    fun foregroundPrefersCallWindowsAndIgnoresPanesAndStaleEvents() {
        val windows = listOf(ApplicationWindow("game", focused = true, active = true), ApplicationWindow("dialer", false, false))
        // A call package wins even when its window is neither focused nor active.
        assertEquals("dialer", BlockingWindowPolicy.currentApplication(windows, setOf("dialer")))
        assertEquals("game", BlockingWindowPolicy.currentApplication(windows, emptySet()))
        // With no focused or active window there is no current application.
        assertNull(BlockingWindowPolicy.currentApplication(windows.map { it.copy(focused = false, active = false) }, emptySet()))
        val navigation = setOf("game", "settings")
        assertEquals("settings", BlockingWindowPolicy.nextForeground("game", "settings", navigation))
        // A package outside the navigation set, such as the keyboard, leaves the foreground
        // unchanged.
        assertEquals("game", BlockingWindowPolicy.nextForeground("game", "keyboard", navigation))
        // A pane-appeared content change is ignored.
        assertEquals(
            "game",
            BlockingWindowPolicy.nextForeground("game", "settings", navigation, AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED),
        )
        // An event whose first timestamp is not above the second is treated as stale; 501 against
        // 500 is accepted.
        assertEquals("game", BlockingWindowPolicy.nextForeground("game", "settings", navigation, 0, 500L, 500L))
        assertEquals("settings", BlockingWindowPolicy.nextForeground("game", "settings", navigation, 0, 501L, 500L))
    }

    @Test
    fun callNotificationOpensOnlyFromTrustedCreatorWithRightIntent() {
        // activity and fullScreen say which intents the notification carries, and api is the
        // platform level.
        fun opens(creator: String = "dialer", activity: Boolean = true, api: Int = 31, fullScreen: Boolean = false) =
            IncomingCallPolicy.canOpen("dialer", "dialer", Notification.CATEGORY_CALL, creator, activity, api, fullScreen)
        assertTrue(opens())
        assertFalse(opens(creator = "other"))
        // At API 31 a full-screen intent alone is refused, while at API 30 it is enough.
        assertFalse(opens(activity = false, fullScreen = true))
        assertTrue(opens(activity = false, api = 30, fullScreen = true))
        // At API 30 an activity intent alone is refused, and at API 25 a full-screen intent is
        // refused too.
        assertFalse(opens(api = 30))
        assertFalse(opens(api = 25, fullScreen = true))
        // A null first package or a category other than call never opens.
        assertFalse(IncomingCallPolicy.canOpen(null, "dialer", Notification.CATEGORY_CALL, "dialer", true))
        assertFalse(IncomingCallPolicy.canOpen("dialer", "dialer", Notification.CATEGORY_MESSAGE, "dialer", true))
    }

    @Test
    fun refreshWaitsForGrantEndOrNightAndAtMostOneSecondWithCloud() {
        // With no cloud and no deadline, no refresh is scheduled.
        assertNull(RestrictionRefreshPolicy.delay(false, null))
        // Of two waits the earlier one is used: 5_000 of 5_000 and 9_000.
        assertEquals(5_000L, RestrictionRefreshPolicy.delay(false, 5_000L, 9_000L))
        assertEquals(3_000L, RestrictionRefreshPolicy.delay(false, null, 3_000L))
        // With cloud the delay is capped at 1_000 ms, and a past deadline of -5 is raised to 1 ms.
        assertEquals(1_000L, RestrictionRefreshPolicy.delay(true, 5_000L))
        assertEquals(1L, RestrictionRefreshPolicy.delay(true, -5L))
    }
}
