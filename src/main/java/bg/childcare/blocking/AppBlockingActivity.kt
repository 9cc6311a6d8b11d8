/*
 * Activity that acts as the learning lock screen for educational app blocking, filling in
 * MainActivity's hooks. Its resume, pause, focus and top-resumed callbacks notify
 * AppBlockingService whether this window is in front. Each resume may reopen the learning task.
 * Grants, status text and good-night handling read or write a fresh AppBlockingStore built for
 * each call. Grant and disable methods turn any exception into UNAVAILABLE.
 */
package bg.childcare.blocking

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import bg.childcare.MainActivity
import bg.childcare.core.AtomicParentConfig
import bg.childcare.device.DeviceAccessController

class AppBlockingActivity : MainActivity() {
    /**
     * Top-resumed callbacks are delivered only from Android 10, which this flag records.
     */
    internal val learningWindowState = LearningWindowState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    /**
     * -1 means no relock has happened yet; the store's epoch is compared so each epoch triggers at
     * most one relock.
     */
    private var resetEpoch = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity closes itself when the probe guard refuses this context.
        if (!AppBlockingProbeGuard.allows(this)) finish()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before the service is notified and before the relock check runs.
        learningWindowState.resumed = true
        AppBlockingService.onLearningActivityResumed(this)
        relockIfNeeded()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus loss is handled by the pause and top-resumed callbacks; only regaining focus
        // re-notifies the service.
        if (!hasFocus) return
        AppBlockingService.onLearningActivityResumed(this)
    }

    /**
     * Good-night handling takes priority. Otherwise a relock needs blocking enabled, cloud
     * permission, no active grant and an unseen epoch. For example, with epoch 5 and resetEpoch -1
     * it relocks and stores 5, and a later resume at epoch 5 does nothing.
     */
    internal fun relockIfNeeded() {
        when {
            showGoodNightIfNeeded() -> Unit
            resumeAfterGoodNightIfNeeded() -> Unit
            else -> AppBlockingStore(this).let { store ->
                if (
                    store.enabled &&
                    store.cloudAllowsRestriction &&
                    !store.granted() &&
                    resetEpoch != store.epoch
                ) {
                    resetEpoch = store.epoch
                    openLearningTaskForRelock()
                }
            }
        }
    }

    override fun onParentLearningSettingsChanged() {
        // Any change to the parent's learning settings withdraws the current grant.
        AppBlockingStore(this).revokeGrant()
    }

    /**
     * Good-night applies only when every condition holds: blocking is enabled, the cloud allows
     * it, accessibility is on and the service is connected.
     */
    override fun goodNightRestrictionActive(): Boolean = AppBlockingStore(this).let { store ->
        store.enabled && store.cloudAllowsRestriction && store.serviceEnabled() &&
            AppBlockingService.isConnected()
    }

    override fun onGoodNightEnded(): Boolean {
        // Without a grant it reports false; otherwise it sends the user home, closes this activity
        // and reports true.
        if (!AppBlockingStore(this).granted()) return false
        onLearningAccessGranted()
        finish()
        return true
    }

    override fun learningGrantRevision(): Long? = synchronized(AtomicParentConfig.lock) {
        // The epoch is read under the shared config lock.
        AppBlockingStore(this).epoch
    }

    override fun learningControlStatus(): String {
        val store = AppBlockingStore(this)
        val goodNight = store.goodNightWindow
        // The first failing condition decides the message, so a disabled store shows recovery text
        // whatever the service state.
        return when {
            !store.enabled ->
                "Le verrouillage éducatif est désactivé. ${AppBlockingDiagnostics.recoveryDescription(store)}"
            !store.cloudAllowsRestriction ->
                "Le verrouillage éducatif attend la vérification de l’abonnement. " +
                    "Le téléphone reste accessible."
            !store.serviceEnabled() -> "Le verrouillage éducatif est inactif : l’autorisation d’accessibilité est désactivée."
            !AppBlockingService.isConnected() -> "Le verrouillage éducatif est inactif : le service Android n’est pas connecté."
            goodNight != null ->
                "Le mode Bonne nuit est actif jusqu’à ${goodNight.endLabel}. " +
                    "Les exercices ne déverrouillent pas le téléphone."
            store.granted() -> "Le verrouillage éducatif est activé. L’accès est actuellement autorisé."
            else -> "Le verrouillage éducatif est activé. Toutes les bonnes réponses requises sont nécessaires pour accéder aux applications."
        }
    }

    override fun grantCompletedLearningAccess(durationMinutes: Int?): DeviceAccessController.Result = runCatching {
        // check throws when the service is disconnected, and runCatching turns that into
        // UNAVAILABLE.
        check(AppBlockingService.isConnected())
        AppBlockingStore(this).grantLearning(learningSession(), durationMinutes)
    }.getOrDefault(DeviceAccessController.Result.UNAVAILABLE)

    override fun onLearningAccessGranted() {
        runCatching {
            // A failure to launch the home screen is ignored.
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    override fun onPause() {
        // Both flags are cleared before the service is notified and before the superclass pauses.
        learningWindowState.resumed = false
        learningWindowState.topResumed = false
        AppBlockingService.onLearningActivityPaused(this)
        super.onPause()
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        // The superclass method exists only from Android 10, so it is called only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.onTopResumedActivityChanged(isTopResumedActivity)
        }
        learningWindowState.topResumed = isTopResumedActivity
        if (isTopResumedActivity) {
            AppBlockingService.onLearningActivityResumed(this)
        } else {
            AppBlockingService.onLearningActivityPaused(this)
        }
    }

    override fun addParentDeviceControls(form: LinearLayout) {
        form.addView(
            Button(this).apply {
                text = "Configurer le verrouillage éducatif"
                setOnClickListener {
                    val intent = Intent(
                        this@AppBlockingActivity,
                        AppBlockingSetupActivity::class.java,
                    )
                    // The service is told about this navigation before the setup screen starts.
                    AppBlockingService.beforeProtectedNavigation(this@AppBlockingActivity, intent)
                    startActivity(intent)
                }
            },
        )
    }

    override fun grantPhoneAccess(durationMinutes: Int?): DeviceAccessController.Result = runCatching {
        // Unlike a learning grant, a direct phone grant also requires the probe guard to allow
        // this context.
        check(AppBlockingProbeGuard.allows(this))
        check(AppBlockingService.isConnected())
        AppBlockingStore(this).grant(durationMinutes)
        DeviceAccessController.Result.GRANTED
    }.getOrDefault(DeviceAccessController.Result.UNAVAILABLE)

    override fun disableManagedRestrictions(): DeviceAccessController.Result = runCatching {
        // GRANTED here means restrictions were disabled without an exception.
        AppBlockingStore(this).disable()
        DeviceAccessController.Result.GRANTED
    }.getOrDefault(DeviceAccessController.Result.UNAVAILABLE)
}
