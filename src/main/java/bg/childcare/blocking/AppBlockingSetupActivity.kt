/*
 * Builds a parent-only setup screen for the learning lock: a scrolling column of status text, a
 * PIN field and action buttons, with a fixed row of emergency-call buttons underneath. Every
 * protected button sends the typed PIN and its action through authenticated(), which clears the
 * PIN and redraws the status with refreshStatus() afterwards. Enabling the lock, or opening
 * accessibility settings, first shows a consent dialog, and the work runs only if the parent
 * accepts it. The lifecycle callbacks keep learningWindowState in step and tell AppBlockingService
 * whether this screen is in front.
 */
package bg.childcare.blocking

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import bg.childcare.R
import bg.childcare.core.ParentAuthenticator
import bg.childcare.core.ParentPinStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.device.ParentDeviceActionGate
import bg.childcare.emergency.EmergencyHandler

class AppBlockingSetupActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var pin: EditText
    /**
     * On Android 10 and later, active also needs topResumed, which only
     * onTopResumedActivityChanged sets.
     */
    internal val learningWindowState = LearningWindowState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    /**
     * Holds the one open consent dialog, so a new request or onPause can dismiss it.
     */
    private var accessibilityDisclosure: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the guard refuses, the activity finishes before status and pin are assigned, which is
        // why refreshStatus and onPause check isInitialized.
        if (!AppBlockingProbeGuard.allows(this)) {
            finish()
            return
        }
        val store = AppBlockingStore(this)
        val pinStore = ParentPinStore(this)
        // May be null, and authenticated() then treats every attempt as failed.
        val authenticator = pinStore.loadAuthenticator()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 32, 24, 24)
        }
        layout.addView(TextView(this).apply {
            text = "Configurer le verrouillage éducatif"
            textSize = 25f
        })
        status = TextView(this).apply { textSize = 18f }
        layout.addView(status)

        layout.addView(Button(this).apply {
            text = "Actualiser l’état"
            setOnClickListener { refreshStatus() }
        })

        layout.addView(Button(this).apply {
            text = "Copier le diagnostic"
            setOnClickListener {
                val summary = AppBlockingDiagnostics.summary(this@AppBlockingSetupActivity, store)
                getSystemService(ClipboardManager::class.java).setPrimaryClip(
                    ClipData.newPlainText(
                        "Encore 5 minutes, maman ! — diagnostic",
                        summary
                    )
                )
                Toast.makeText(
                    this@AppBlockingSetupActivity,
                    "Le diagnostic technique a été copié sans code PIN ni contacts.",
                    Toast.LENGTH_LONG
                ).show()
            }
        })

        layout.addView(TextView(this).apply {
            text = getString(R.string.blocking_setup_disclosure)
            textSize = 17f
        })
        pin = EditText(this).apply {
            hint = "Code PIN parental"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        layout.addView(TextView(this).apply {
            text = getString(R.string.blocking_volume_exit_instructions)
            textSize = 17f
        })
        layout.addView(pin)
        layout.addView(TextView(this).apply {
            text = getString(R.string.blocking_battery_instructions)
            textSize = 17f
        })
        layout.addView(Button(this).apply {
            text = "Ouvrir les paramètres de l’application / Batterie"
            setOnClickListener {
                authenticated(authenticator) {
                    val settingsIntent =
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    // The service is handed the same intent before navigation starts.
                    AppBlockingService.beforeProtectedNavigation(
                        this@AppBlockingSetupActivity,
                        settingsIntent
                    )
                    startActivity(settingsIntent)
                    true
                }
            }
        })

        layout.addView(Button(this).apply {
            text = "Activer le verrouillage éducatif"
            setOnClickListener {
                authenticated(authenticator, successToast = false) {
                    // The action returns true as soon as the dialog is shown; activation happens
                    // later, and only if the parent taps accept.
                    requestAccessibilityConsent {
                        store.activateLearningLock()
                        // Accessibility settings open only while the service is still off, so
                        // accepting when it is already on just activates the lock.
                        if (!store.serviceEnabled()) openAccessibilitySettings()
                    }
                    true
                }
            }
        })
        layout.addView(Button(this).apply {
            text = "Ouvrir les paramètres d’accessibilité"
            setOnClickListener {
                authenticated(authenticator, successToast = false) {
                    // check throws IllegalStateException unless the lock is both enabled and in
                    // learning mode, so the dialog is reached only in that state.
                    check(store.enabled && store.learningMode)
                    requestAccessibilityConsent { openAccessibilitySettings() }
                    true
                }
            }
        })
        layout.addView(Button(this).apply {
            text = "Désactiver le verrouillage éducatif"
            setOnClickListener {
                authenticated(authenticator) {
                    store.disable()
                    true
                }
            }
        })
        layout.addView(Button(this).apply {
            text = "Retour"
            setOnClickListener { finish() }
        })

        // A zero height with weight 1 lets the scroll view take whatever space is left, which
        // keeps the emergency row pinned below it.
        val permissionScroll = ScrollView(this).also { it.addView(layout) }
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                permissionScroll,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
        }
        val emergencyRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Falls back to built-in defaults when no parent settings are stored.
        val parentSettings = ParentSettingsStore(this).loadOrDefault(ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112")))
        // The three buttons always appear in this fixed order, whatever the settings contain.
        listOf("mother", "father", "112").forEach { id ->
            emergencyRow.addView(
                Button(this).apply {
                    // getValue throws NoSuchElementException when a label is missing, so the
                    // labels must contain both the mother and father ids.
                    text = if (id == "112") "112" else parentSettings.emergencyContactLabels.getValue(id)
                    contentDescription = "Contact d’urgence : $text"
                    setOnClickListener {
                        val number = parentSettings.emergencyPhoneNumbers[id]
                        // 112 skips the blank check and reaches the dialer even when no number is
                        // stored; the two parent contacts need a non-blank number.
                        if (id != "112" && number.isNullOrBlank()) {
                            Toast.makeText(
                                this@AppBlockingSetupActivity,
                                "Le parent n’a pas encore saisi de numéro.",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            EmergencyHandler.openDialer(this@AppBlockingSetupActivity, id, number)
                        }
                    }
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        screen.addView(emergencyRow)
        // Keeps the content clear of the system bars and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(screen) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding uses whichever is taller, the navigation bar or the keyboard, so
            // the emergency row stays visible while typing.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, maxOf(systemBars.bottom, ime.bottom))
            insets
        }
        setContentView(screen)
        // Asks for an inset pass right away, so the listener also pads the first layout.
        ViewCompat.requestApplyInsets(screen)
    }

    private fun authenticated(
        authenticator: ParentAuthenticator?,
        successToast: Boolean = true,
        action: () -> Boolean
    ) {
        // ok is false when no authenticator is loaded; otherwise it is the gate's result for the
        // typed PIN and the action.
        val ok = authenticator?.let { ParentDeviceActionGate(it).execute(pin.text.toString(), action) } ?: false
        // The PIN is wiped after every attempt, successful or not, so each action needs it typed
        // again.
        pin.text.clear()
        refreshStatus()
        // Failures always raise a toast, and successes do only when successToast is set; the
        // consent-dialog buttons turn it off because their real outcome comes later.
        if (!ok || successToast) {
            Toast.makeText(
                this,
                if (ok) "La configuration a abouti." else "Vérifie le code PIN et l’état du verrouillage éducatif.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onPause() {
        // Closing the dialog stops consent from being accepted after the screen has left the
        // foreground.
        accessibilityDisclosure?.dismiss()
        learningWindowState.resumed = false
        learningWindowState.topResumed = false
        AppBlockingService.onLearningActivityPaused(this)
        // pin is assigned only once onCreate passes the probe guard.
        if (this::pin.isInitialized) pin.text.clear()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Only resumed is set here; topResumed waits for its own callback.
        learningWindowState.resumed = true
        AppBlockingService.onLearningActivityResumed(this)
        refreshStatus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Getting focus back tells the service again that this screen is in front.
        if (hasFocus) AppBlockingService.onLearningActivityResumed(this)
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        // The superclass method exists only from Android 10, so the super call is skipped on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.onTopResumedActivityChanged(isTopResumedActivity)
        }
        // On older releases requiresTopResumed is false, so this value does not change active
        // there.
        learningWindowState.topResumed = isTopResumedActivity
        if (isTopResumedActivity) {
            AppBlockingService.onLearningActivityResumed(this)
        } else {
            AppBlockingService.onLearningActivityPaused(this)
        }
    }

    private fun requestAccessibilityConsent(onAccept: () -> Unit) {
        accessibilityDisclosure?.dismiss()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.accessibility_disclosure_title)
            .setMessage(R.string.accessibility_disclosure_message)
            .setNegativeButton(R.string.accessibility_disclosure_decline, null)
            .setPositiveButton(R.string.accessibility_disclosure_accept) { _, _ ->
                runCatching(onAccept).onSuccess {
                    refreshStatus()
                }.onFailure {
                    refreshStatus()
                    Toast.makeText(this, R.string.accessibility_setup_failed, Toast.LENGTH_LONG).show()
                }
            }
            .create()
            .apply { setCanceledOnTouchOutside(false) }
        dialog.setOnDismissListener {
            // The dismiss callback can come after a newer dialog has been stored, and the identity
            // check keeps it from clearing that newer one.
            if (accessibilityDisclosure === dialog) accessibilityDisclosure = null
        }
        accessibilityDisclosure = dialog
        dialog.show()
    }

    private fun openAccessibilitySettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        AppBlockingService.beforeProtectedNavigation(this, intent)
        startActivity(intent)
    }

    private fun refreshStatus() {
        if (!::status.isInitialized) return
        val store = AppBlockingStore(this)
        val serviceEnabled = store.serviceEnabled()
        // The first failing condition wins; for example, an enabled and permitted lock whose
        // service is not connected reports that, even if store.granted() is true.
        val state = when {
            !store.enabled -> "Le verrouillage éducatif est désactivé."
            !store.learningMode -> "Active le verrouillage éducatif pour remplacer l’ancien mode."
            !store.cloudAllowsRestriction ->
                "Le verrouillage éducatif attend la vérification de l’abonnement. Le téléphone reste accessible. Les paramètres sont enregistrés. Vérifie l’abonnement dans l’espace parental."
            !serviceEnabled -> "Le mode est activé. Autorise l’accessibilité dans Android."
            !AppBlockingService.isConnected() ->
                "L’autorisation est activée, mais le service n’est pas connecté. Le fonctionnement du verrouillage reste à vérifier."
            store.granted() ->
                "Tous les exercices sont résolus ou un parent a autorisé l’accès. Les applications sont accessibles."
            else ->
                "Le verrouillage éducatif est actif. Il attend toutes les bonnes réponses requises."
        }
        // A missing or unknown result key falls back to the waiting message.
        val lastResult = when (store.diagnostics.getString("result", null)) {
            "connected" -> "Le service est connecté à Android."
            "stopped" -> "Le service est arrêté."
            "shown" -> "L’écran d’exercices est affiché."
            "failed" -> "Impossible d’afficher l’écran d’exercices."
            else -> "En attente de la prochaine ouverture ou sortie de veille."
        }
        // Both optional parts start with a newline, or are empty, so the format string can join
        // them directly.
        val competition = if (store.competingKeyFilters()) {
            "\nUn autre service utilise les touches. La sortie d’urgence par les touches de volume peut être indisponible. Utilise le code PIN."
        } else {
            ""
        }
        val recovery = if (store.enabled) {
            ""
        } else {
            "\n" + AppBlockingDiagnostics.recoveryDescription(store)
        }
        // The format arguments follow this order: state, permission label, last result, recovery,
        // competition.
        status.text = getString(
            R.string.blocking_setup_status,
            state,
            getString(if (serviceEnabled) R.string.permission_enabled_label else R.string.permission_disabled_label),
            lastResult,
            recovery,
            competition
        )
    }
}
