/*
 * Builds dialler intents for a fixed set of named emergency contacts and opens the phone app with
 * them. dialerUri checks the contact and encodes the number, dialerIntent wraps that URI, and
 * openDialer passes the intent to the blocking service before starting the activity, turning
 * launch failures into a toast.
 */
package bg.childcare.emergency

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import bg.childcare.blocking.AppBlockingService
import bg.childcare.core.EmergencyPhoneNumber

object EmergencyHandler {
    /**
     * Only the keys gate access; every value except the one for 112 is a bare prefix, so a real
     * number must be passed in for those contacts.
     */
    private val allowedContacts = mapOf(
        "mother" to "tel:",
        "father" to "tel:",
        "Мама" to "tel:",
        "Тати" to "tel:",
        "Maman" to "tel:",
        "Papa" to "tel:",
        "112" to "tel:112"
    )

    fun dialerIntent(contact: String, phoneNumber: String? = null): Intent =
        Intent(Intent.ACTION_DIAL, Uri.parse(dialerUri(contact, phoneNumber)))

    /** Exact ACTION_DIAL URI; no phone call is ever started from the app. */
    fun dialerUri(contact: String, phoneNumber: String? = null): String {
        require(contact in allowedContacts) { "Unknown emergency contact" }
        // The emergency number ignores any phoneNumber given.
        if (contact == "112") return allowedContacts.getValue(contact)
        require(!phoneNumber.isNullOrBlank()) { "Phone number required for contact" }
        require(EmergencyPhoneNumber.isValid(phoneNumber)) { "Invalid phone number" }
        // The percent sign is encoded first so the escapes added next are not re-escaped; "+33 6"
        // becomes tel:%2B33%206.
        return "tel:" + phoneNumber
            .replace("%", "%25")
            .replace("+", "%2B")
            .replace(" ", "%20")
    }

    /** Opens the dialler only; the user must press the call button in the dialler. */
    fun openDialer(context: Context, contact: String, phoneNumber: String? = null) {
        // An unknown contact or a bad number throws IllegalArgumentException from dialerUri, which
        // is not caught here and reaches the caller.
        try {
            val intent = dialerIntent(contact, phoneNumber)
            AppBlockingService.beforeProtectedNavigation(context, intent)
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "L’application Téléphone est indisponible.", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(context, "Impossible d’ouvrir l’application Téléphone.", Toast.LENGTH_LONG).show()
        }
    }
}
