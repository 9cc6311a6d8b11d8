/*
 * Builds the parent-area block for the cloud parent account, device activation and the Google Play
 * subscription. Cloud calls are queued on one background thread, and each result is posted back to
 * the UI thread, where it refreshes a single status text. Purchase proofs are passed to the shared
 * externalFlow together with the current unlock state, and resumeParentCloudFlow continues that
 * flow once the PIN is entered. Each activity instance reuses one billing gateway.
 */
package bg.childcare

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import bg.childcare.billing.GooglePlaySubscriptionGateway
import bg.childcare.billing.ParentExternalFlow
import bg.childcare.billing.ParentNavigationWindow
import bg.childcare.billing.SubscriptionManagementLink
import bg.childcare.billing.SubscriptionPeriod
import bg.childcare.billing.cloud.CloudBillingManager
import bg.childcare.billing.cloud.CloudFailure
import bg.childcare.billing.cloud.ParentCloud
import bg.childcare.blocking.AppBlockingService
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.defaultParentSettings
import java.util.WeakHashMap
import java.util.concurrent.Executors

// Google Play callbacks that arrive while the PIN screen is up wait here until the PIN is entered.
private val externalFlow = ParentExternalFlow { SystemClock.elapsedRealtime() }
/**
 * Weak keys let a destroyed activity and its gateway be collected, while rebuilding the form in
 * the same activity reuses the gateway.
 */
private val gateways = WeakHashMap<MainActivity, GooglePlaySubscriptionGateway>()
/**
 * One thread runs cloud calls one at a time, in the order they were queued. Daemon status keeps it
 * from holding the process open.
 */
private val cloudWork = Executors.newSingleThreadExecutor { Thread(it, "Childcare parent cloud").apply { isDaemon = true } }

internal fun MainActivity.resumeParentCloudFlow() = externalFlow.resumeAfterPin()

/** Parent account, device activation and subscription controls of the parent area. */
internal fun MainActivity.addParentCloudControls(form: LinearLayout) {
    val manager = ParentCloud.manager(this)
    val gateway = gateways.getOrPut(this) { GooglePlaySubscriptionGateway(this) }
    val status = TextView(this).apply { textSize = 17f }
    fun refresh(note: String? = null) {
        // Null lines are dropped; a note, when given, comes first.
        status.text = listOfNotNull(
            note,
            "Compte parent : ${cloudMessage(manager.status)}",
            manager.pendingEmailAddress()?.let { "Code envoyé à $it" },
            if (manager.hasEntitlement()) "Abonnement vérifié sur cet appareil." else "Aucun abonnement vérifié sur cet appareil.",
        ).joinToString("\n")
    }
    // Network work runs off the UI thread; the outcome comes back to the status text.
    fun <T> cloud(action: CloudBillingManager.() -> T, then: (T) -> Unit = {}) = cloudWork.execute {
        // Any exception is caught. then runs only on success, while the status refreshes either
        // way: with no note on success, otherwise with the CloudFailure code or a generic code.
        val result = runCatching { manager.action() }
        runOnUiThread {
            result.onSuccess(then)
            val failure = result.exceptionOrNull()?.let { (it as? CloudFailure)?.code ?: "CLOUD_OPERATION_FAILED" }
            refresh(failure?.let { "Échec : ${cloudMessage(it)}" })
        }
    }
    fun showEvent(event: GooglePlaySubscriptionGateway.Event) = runOnUiThread {
        // A cancelled purchase also ends the pending external flow and the subscription navigation
        // window.
        if (event == GooglePlaySubscriptionGateway.Event.CANCELLED) {
            externalFlow.cancel()
            ParentNavigationWindow.cancel("subscription")
        }
        refresh(playMessage(event))
    }
    fun button(label: String, onClick: () -> Unit) = form.addView(Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    })

    form.addView(TextView(this).apply {
        text = "Compte parent et abonnement"
        textSize = 22f
    })
    form.addView(status)
    val email = EditText(this).apply {
        hint = "Adresse e-mail du parent"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }
    form.addView(email)
    button("Recevoir le code") { cloud({ requestEmailCode(email.text.toString()) }) }
    val code = EditText(this).apply {
        hint = "Code reçu par e-mail"
        inputType = InputType.TYPE_CLASS_NUMBER
    }
    form.addView(code)
    button("Vérifier le code") { cloud({ verifyEmailCode(email.text.toString(), code.text.toString()) }) }
    button("Activer cet appareil") { cloud({ activateDevice() }) }
    button("Oublier cet appareil") { cloud({ forgetDevice() }) }

    val autoRenew = CheckBox(this).apply {
        text = "Renouvellement automatique"
        isChecked = true
    }
    form.addView(autoRenew)
    button("S’abonner avec Google Play") {
        // Without a signed-in account the status asks for the e-mail sign-in, and Play is not
        // opened.
        val account = manager.accountId ?: return@button refresh("Connecte-toi d’abord avec ton adresse e-mail.")
        val settings = ParentSettingsStore(this).loadOrDefault(defaultParentSettings)
        gateway.launchSubscription(
            this,
            SubscriptionPeriod.values().first { it.id == settings.subscriptionPeriod },
            autoRenew.isChecked,
            account,
            onPurchased = { proof ->
                externalFlow.receive(parentUnlocked) {
                    // Verification and activation share one queued task, so activation runs right
                    // after verification, and a failing verification skips it.
                    cloud({ verifyPurchase(proof.token, proof.productId, proof.basePlanId.orEmpty()); activateDevice() })
                }
            },
            listener = ::showEvent,
            authorizeLaunch = { parentUnlocked },
            beforeLaunch = {
                externalFlow.begin()
                ParentNavigationWindow.begin("subscription", setOf("com.android.vending"), SystemClock.elapsedRealtime())
            },
            reviewQuote = { quote, confirm ->
                AlertDialog.Builder(this)
                    .setTitle("Vérifier l’offre")
                    .setMessage(quote.reviewText())
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Continuer") { _, _ -> confirm() }
                    .show()
            },
        )
    }
    button("Restaurer les achats") {
        val account = manager.accountId ?: return@button refresh("Connecte-toi d’abord avec ton adresse e-mail.")
        // Each restored proof queues its own restore call on the cloud thread.
        gateway.restorePurchases(account, { proof -> cloud({ restorePurchase(proof.token, proof.productId) }) }, ::showEvent)
    }
    button("Gérer l’abonnement dans Google Play") {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SubscriptionManagementLink.forAllPlans()))
        // As with the blocking setup screen, the service is told before the navigation starts.
        AppBlockingService.beforeProtectedNavigation(this, intent)
        startActivity(intent)
    }
    button("Exporter les données du compte") {
        // The exported text is shown in a dialog only when the call succeeds.
        cloud({ exportAccount() }) { text ->
            AlertDialog.Builder(this).setTitle("Données du compte").setMessage(text).setPositiveButton("Fermer", null).show()
        }
    }
    button("Supprimer le compte") {
        AlertDialog.Builder(this)
            .setMessage("Supprimer le compte parent et ses données ? L’abonnement Google Play se résilie à part.")
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Supprimer") { _, _ -> cloud({ deleteAccount() }) }
            .show()
    }
    button("Se déconnecter") {
        val notice = manager.prepareLogout()
        // The notice runs on the cloud thread behind any queued work; the refresh below does not
        // wait for it.
        cloudWork.execute(notice)
        refresh()
    }
    refresh()
}

/**
 * Unknown codes are shown as they are; for example, CLOUD_OPERATION_FAILED appears unchanged.
 */
private fun cloudMessage(code: String): String = when (code) {
    "NOT_CONFIGURED" -> "service non configuré"
    "PARENT_SIGN_IN_REQUIRED" -> "connexion requise"
    "EMAIL_CODE_SENT" -> "code envoyé par e-mail"
    "INVALID_EMAIL_ADDRESS" -> "adresse e-mail invalide"
    "INVALID_EMAIL_CODE" -> "le code doit comporter 6 chiffres"
    "EMAIL_CODE_REQUEST_REQUIRED" -> "demande d’abord un code"
    "EMAIL_ADDRESS_CHANGED" -> "l’adresse a changé, demande un nouveau code"
    "EMAIL_CODE_EXPIRED" -> "code expiré"
    "EMAIL_RATE_LIMITED" -> "attends une minute avant un nouveau code"
    "PARENT_CONNECTED" -> "parent connecté"
    "PARENT_SESSION_EXPIRED" -> "session expirée, reconnecte-toi"
    "PARENT_SIGNED_OUT" -> "parent déconnecté"
    "NO_ACTIVE_SUBSCRIPTION" -> "aucun abonnement actif pour ce compte"
    "SIGNED_DEVICE_ACTIVE" -> "appareil activé, abonnement vérifié"
    "DEVICE_FORGOTTEN" -> "appareil oublié"
    "ACCOUNT_DELETED_PLAY_CANCEL_SEPARATE" -> "compte supprimé ; résilie l’abonnement à part dans Google Play"
    "NETWORK_UNAVAILABLE", "NETWORK_TIMEOUT" -> "réseau indisponible"
    else -> code
}

/**
 * With no else branch, a new event value must get a message here or the when stops compiling.
 */
private fun playMessage(event: GooglePlaySubscriptionGateway.Event): String = when (event) {
    GooglePlaySubscriptionGateway.Event.CHECKOUT_LAUNCHED -> "Google Play est ouvert."
    GooglePlaySubscriptionGateway.Event.PURCHASE_PENDING -> "Achat en attente dans Google Play."
    GooglePlaySubscriptionGateway.Event.PURCHASE_NEEDS_BACKEND_VERIFICATION -> "Achat reçu, vérification en cours."
    GooglePlaySubscriptionGateway.Event.CANCELLED -> "Achat annulé."
    GooglePlaySubscriptionGateway.Event.UNAVAILABLE -> "Google Play Billing est indisponible sur cet appareil."
    GooglePlaySubscriptionGateway.Event.EXISTING_SUBSCRIPTION -> "Un abonnement existe déjà : utilise « Restaurer les achats »."
    GooglePlaySubscriptionGateway.Event.CHECKOUT_IN_PROGRESS -> "Un achat est déjà en cours."
    GooglePlaySubscriptionGateway.Event.QUOTE_CHANGED -> "L’offre a changé : vérifie-la à nouveau."
}
