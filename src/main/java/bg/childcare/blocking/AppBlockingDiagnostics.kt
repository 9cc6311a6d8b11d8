/*
 * Builds two French texts for the blocking setup screen from AppBlockingStore and the service's
 * state. summary gives one line per fact: the app build, the Android release and device, then the
 * lock, learning mode, subscription, accessibility, connection, grant, good-night and epoch
 * states. recoveryDescription tells the parent how to turn the lock back on.
 */
package bg.childcare.blocking

import android.content.Context
import android.os.Build
import bg.childcare.BuildConfig

/** Texts for the setup screen; the summary holds no PIN and no contact. */
object AppBlockingDiagnostics {
    /**
     * The lines are joined with newlines. The last stored result shows "aucun" when the
     * diagnostics preferences hold none.
     */
    fun summary(context: Context, store: AppBlockingStore): String = listOf(
        "Application : ${context.packageName} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE})",
        "Android : ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}",
        "Verrouillage activé : ${store.enabled}",
        "Mode éducatif : ${store.learningMode}",
        "Abonnement permettant le verrouillage : ${store.cloudAllowsRestriction}",
        "Accessibilité autorisée : ${store.serviceEnabled()}",
        "Service connecté : ${AppBlockingService.isConnected()}",
        "Accès autorisé : ${store.granted()}",
        "Bonne nuit en cours : ${store.goodNightWindow != null}",
        "Époque : ${store.epoch}",
        "Dernier résultat : ${store.diagnostics.getString("result", null) ?: "aucun"}",
        "Autre service filtrant les touches : ${store.competingKeyFilters()}",
    ).joinToString("\n")

    /**
     * The final sentence depends on whether accessibility is still enabled.
     */
    fun recoveryDescription(store: AppBlockingStore): String =
        "Pour le réactiver : espace parental › Configurer le verrouillage éducatif › " +
            "Activer le verrouillage éducatif, avec le code PIN. " +
            if (store.serviceEnabled()) {
                "L’autorisation d’accessibilité reste accordée."
            } else {
                "L’autorisation d’accessibilité devra aussi être accordée dans Android."
            }
}
