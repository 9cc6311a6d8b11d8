/*
 * Adds a Device Owner trial block to a parent form: four confirmation boxes, a start button and a
 * stop button, all sharing one ProvisionedDeviceAccessController. Start runs the checks and device
 * steps in a fixed order and toasts the message of the first one that fails, or a success message
 * when all pass. Stop leaves lock task and then releases the managed home.
 */
package bg.childcare

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import bg.childcare.device.DevicePolicyGate
import bg.childcare.device.ProvisionedDeviceAccessController

/** Device Owner probe: lock task with this app and the dialer, only after four confirmations. */
internal fun MainActivity.addDeviceOwnerProbeControls(form: LinearLayout) {
    val controller = ProvisionedDeviceAccessController(this)
    form.addView(TextView(this).apply {
        text = "Essai Device Owner (appareil de test uniquement)"
        textSize = 18f
    })
    // The list order sets the order of the booleans destructured on click: decision, isolated,
    // rollback, emergency.
    val confirmations = listOf(
        "Je décide explicitement de lancer cet essai.",
        "Ce téléphone est un appareil de test isolé.",
        "Le retour arrière a été vérifié.",
        "Les appels d’urgence ont été vérifiés.",
    ).map { label -> CheckBox(this).apply { text = label }.also(form::addView) }
    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    form.addView(Button(this).apply {
        text = "Démarrer l’essai Device Owner"
        setOnClickListener {
            val (decision, isolated, rollback, emergency) = confirmations.map { it.isChecked }
            val request = DevicePolicyGate.Request(decision, isolated, rollback, emergency)
            // The when stops at the first true branch, so each device step runs only after every
            // earlier check has passed. For example, if allowlisting fails, neither the managed
            // home nor lock task is touched.
            toast(
                when {
                    DevicePolicyGate.evaluate(request) != DevicePolicyGate.Decision.ALLOW_SPIKE ->
                        "Coche les quatre confirmations pour lancer l’essai."
                    !controller.isDeviceOwner -> "L’application n’est pas Device Owner : essai impossible."
                    !controller.allowlistSelfAndEmergencyDialer() ->
                        "Aucune application Téléphone par défaut n’a pu être autorisée."
                    !controller.configureManagedHomeForProbe() -> "L’accueil géré demande Android 9 ou plus récent."
                    !controller.startLockTask(this@addDeviceOwnerProbeControls) -> "Le mode verrouillé n’a pas démarré."
                    else -> "Essai Device Owner démarré : seuls l’application et le téléphone restent accessibles."
                },
            )
        }
    })
    form.addView(Button(this).apply {
        text = "Arrêter l’essai Device Owner"
        setOnClickListener {
            // Because of &&, the managed home is released only when stopping lock task returned
            // true; a false from either step gives the same not-Device-Owner message.
            val released = controller.stopLockTask(this@addDeviceOwnerProbeControls) &&
                controller.releaseManagedHomeForProbe()
            toast(if (released) "Essai Device Owner arrêté." else "L’application n’est pas Device Owner : rien à arrêter.")
        }
    })
}
