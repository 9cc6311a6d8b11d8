/*
 * Tests the accessibility-service lock, the grants in AppBlockingStore, the learning screen and
 * the setup screen under Robolectric. lockedPhone registers a launcher game and a default dialer,
 * turns the learning lock on and starts the service. foreground sends a window-change event and
 * returns the activity the service started, or null when nothing was started. Blocking needs a
 * paid manager, so tests that expect blocking call TestPaidCloud.install first, and the @After
 * hook removes it. The clock moves one day before each test.
 */
package bg.childcare.blocking

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import bg.childcare.R
import bg.childcare.billing.cloud.TestPaidCloud
import bg.childcare.core.AppState
import bg.childcare.core.ParentConfigurationStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.Session
import bg.childcare.device.ChildcareDeviceAdminReceiver
import bg.childcare.device.DeviceAccessController.Result
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AppBlockingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AppBlockingStore(app)

    @Before
    fun laterThanEarlierTests() {
        // Navigation announced by an earlier test stays in the service's memory; events here are newer.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
    }

    @After
    fun realCloud() {
        TestPaidCloud.use(null)
    }

    /**
     * The event time is the current uptime, so the service sees it as newer than any event it
     * remembers.
     */
    private fun foreground(service: AppBlockingService, packageName: String): Intent? {
        service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also {
                it.packageName = packageName
                it.eventTime = SystemClock.uptimeMillis()
            },
        )
        // nextStartedActivity removes the intent it returns, so each call sees only what this one
        // event started.
        return shadowOf(app).nextStartedActivity
    }

    private fun lockedPhone(): AppBlockingService {
        // A launcher activity makes the game a normal app that the lock should cover.
        val game = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(game)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            game,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // The default dialer is the app that must stay reachable for calls.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.android.dialer")
        store.activateLearningLock()
        return Robolectric.setupService(AppBlockingService::class.java)
    }

    /**
     * Builds a session that meets every grant condition; callers copy it and change one field to
     * break one rule.
     */
    private fun completed(id: String = "session-1") = Session(
        3, emptyList(), state = AppState.GRANTED, granted = true, sessionId = id,
        requiredCorrectAnswers = 5, correctAnswers = 5,
    )

    @Test
    fun paidLockShowsLearningOverAppsButNotCallsUntilSessionCompleted() {
        TestPaidCloud.install()
        val service = lockedPhone()
        service.onServiceConnected()
        assertEquals(AppBlockingActivity::class.java.name, foreground(service, "com.example.game")?.component?.className)
        // The service records in the diagnostics whether it showed the learning screen.
        assertEquals("shown", store.diagnostics.getString("result", null))
        // A keyboard or overlay event does not replace the app in front; the dialer does.
        assertEquals(AppBlockingActivity::class.java.name, foreground(service, "com.example.keyboard")?.component?.className)
        assertNull(foreground(service, "com.android.dialer"))

        // One right answer in the learning screen completes the session and grants 30 minutes.
        ParentConfigurationStore(app).save(
            "2468",
            ParentSettings(
                1, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"),
                weekFilterEnabled = true, teachingWeeks = setOf(3, 9), requiredCorrectAnswers = 1,
            ),
        )
        // With settings that need one right answer, a single answer completes the session.
        val screen = Robolectric.buildActivity(AppBlockingActivity::class.java).setup()
        val activity = screen.get()
        val question = activity.learningSession().let { it.questions[it.index] }
        fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
        val views = activity.window.decorView.all()
        // Types the current question's own answer into the only input field.
        views.filterIsInstance<EditText>().single().setText(question.answer)
        views.filterIsInstance<Button>().first { it.text == activity.getString(R.string.solve_task) }.performClick()
        assertTrue(store.granted())
        // The grant sends the user to the home screen.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // Pausing takes the learning screen out of the front, so the game is allowed while the
        // grant lasts.
        screen.pause()
        assertNull(foreground(service, "com.example.game"))
        // The timed re-check shows the learning screen again when the grant ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertEquals(AppBlockingActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun grantLearningNeedsCompleteSessionOnceAndEndsAtExpiry() {
        // Four right answers out of five required is not enough for a grant.
        assertEquals(Result.LOCKED, store.grantLearning(completed().copy(correctAnswers = 4), 30))
        // Lowering the required count to 3 and meeting it is still refused.
        assertEquals(Result.LOCKED, store.grantLearning(completed().copy(requiredCorrectAnswers = 3, correctAnswers = 3), 30))
        // Refused grants leave the epoch at 0.
        assertEquals(0L, store.epoch)
        assertEquals(Result.GRANTED, store.grantLearning(completed(), 15))
        // Granting a second time for the same session id is refused, while the first grant still
        // holds.
        assertEquals(Result.LOCKED, store.grantLearning(completed(), 15))
        assertTrue(store.granted())
        assertEquals(1L, store.epoch)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        assertFalse(store.granted())
        // The ended grant moves the epoch once, so relock and the saved session see it.
        assertEquals(2L, store.epoch)
        assertFalse(store.granted())
        assertEquals(2L, store.epoch)
        // A null duration gives a grant with no end, so it still holds two days later.
        assertEquals(Result.GRANTED, store.grantLearning(completed("session-2"), null))
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        assertTrue(store.granted())
    }

    @Test
    fun unpaidStateBlocksNothingAndSetupSaysItWaitsForSubscription() {
        val service = lockedPhone()
        // Without a paid manager, the game is not blocked.
        assertNull(foreground(service, "com.example.game"))
        val setup = Robolectric.buildActivity(AppBlockingSetupActivity::class.java).setup().pause().get()
        // Collects the text of every leaf TextView under the view.
        fun texts(view: View): List<String> = if (view is ViewGroup) {
            (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        } else {
            listOfNotNull((view as? TextView)?.text?.toString())
        }
        assertTrue(texts(setup.window.decorView).any { "attend la vérification de l’abonnement" in it })
    }

    @Test
    fun volumeExitDisablesLock() {
        TestPaidCloud.install()
        val service = lockedPhone()
        // Each key press and release is 100 ms apart, and onKeyEvent returns false so the keys
        // still reach the system.
        var time = 0L
        fun click(key: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            assertFalse(service.onKeyEvent(KeyEvent(time, time, it, key, 0)))
            time += 100
        }
        // Three volume-up presses alone leave the lock on; the volume-down press that follows
        // turns it off.
        repeat(3) { click(KeyEvent.KEYCODE_VOLUME_UP) }
        assertTrue(store.enabled)
        click(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertFalse(store.enabled)
        assertNull(foreground(service, "com.example.game"))
    }

    @Test
    fun parentGrantAndDisableFromParentArea() {
        TestPaidCloud.install()
        val service = lockedPhone()
        val screen = Robolectric.buildActivity(AppBlockingActivity::class.java).setup()
        val activity = screen.get()
        // Before the service has connected, the parent grant reports UNAVAILABLE.
        assertEquals(Result.UNAVAILABLE, activity.grantPhoneAccess(15))
        service.onServiceConnected()
        assertEquals("connected", store.diagnostics.getString("result", null))
        assertEquals(Result.GRANTED, activity.grantPhoneAccess(15))
        assertNull(foreground(service, "com.example.game"))
        // A change to the parent's learning settings ends the current grant.
        activity.onParentLearningSettingsChanged()
        assertFalse(store.granted())
        // The learning screen in front keeps the service from showing it again.
        assertNull(foreground(service, "com.example.game"))
        // Once the screen is paused, the service shows the learning screen again by itself.
        screen.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppBlockingActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // Turning off the managed restrictions disables the lock in the store, so the game then
        // stays free.
        assertEquals(Result.GRANTED, activity.disableManagedRestrictions())
        assertFalse(store.enabled)
        assertNull(foreground(service, "com.example.game"))
        // Destroying the service marks it as not connected and records stopped in the diagnostics.
        service.onDestroy()
        assertFalse(AppBlockingService.isConnected())
        assertEquals("stopped", store.diagnostics.getString("result", null))
    }

    @Test
    fun probeGuardClosesLockScreensOnlyForDeviceOwner() {
        // Without a device owner, the probe guard allows probing.
        assertTrue(AppBlockingProbeGuard.allows(app))
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, ChildcareDeviceAdminReceiver::class.java))
        // Once the app's admin receiver is the device owner, the guard refuses, and the setup
        // screen finishes itself at once.
        assertFalse(AppBlockingProbeGuard.allows(app))
        assertTrue(Robolectric.buildActivity(AppBlockingSetupActivity::class.java).setup().pause().get().isFinishing)
    }
}
