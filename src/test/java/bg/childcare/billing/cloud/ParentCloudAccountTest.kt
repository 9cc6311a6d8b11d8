/*
 * Exercises the parent area's cloud account controls against a gateway process that must already
 * be running. Each test opens the parent area directly by setting parentUnlocked and calling
 * showParentArea. TestPaidCloud.use(null) runs before and after each test, so ParentCloud builds
 * the app's own manager. Requests finish off the main thread, so each step polls the status line
 * under the account heading until the expected text appears. Sign-in reads the emailed code from
 * the gateway's log file.
 */
package bg.childcare.billing.cloud

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import bg.childcare.MainActivity
import bg.childcare.showParentArea
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The cloud controls of the parent area against the stand-in gateway (stubs/start-gateway.sh). */
@RunWith(RobolectricTestRunner::class)
class ParentCloudAccountTest {
    private lateinit var activity: MainActivity
    private lateinit var form: LinearLayout
    /**
     * The status line is the view placed right after the account heading in the form.
     */
    private val statusView get() = form.getChildAt(form.indexOfChild(field("Compte parent et abonnement")) + 1) as TextView
    private val status get() = statusView.text.toString()

    @Before fun openParentArea() {
        TestPaidCloud.use(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.parentUnlocked = true
        activity.showParentArea()
        // The form is the first child of the first child of the content view.
        form = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
    }

    @After fun dropManager() { TestPaidCloud.use(null) }

    /**
     * Matches either the visible text or the hint, so headings, buttons and input fields are all
     * found by their label.
     */
    private fun field(label: String) = (0 until form.childCount).map(form::getChildAt)
        .first { it is TextView && (it.text.toString() == label || it.hint?.toString() == label) } as TextView

    private fun click(label: String) = field(label).performClick()

    /**
     * Idles the main looper so results posted from background work are delivered, then checks,
     * then sleeps 20 ms, and gives up after 30 s with the current status in the message.
     */
    private fun await(done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.nanoTime() < end) { "Délai dépassé, état : $status" }
            Thread.sleep(20)
        }
    }

    /**
     * Checks a substring, so the status can carry more text than the phrase being waited for.
     */
    private fun await(text: String) = await { text in status }

    private fun signIn(email: String) {
        field("Adresse e-mail du parent").text = email
        click("Recevoir le code")
        await("Code envoyé à $email")
        // Takes the last log line for this address, so a code sent earlier to the same address is
        // ignored; the code is the last word on that line.
        val code = File("stubs/build/gateway.log").readLines().last { it.startsWith("EMAIL CODE $email ") }.substringAfterLast(' ')
        field("Code reçu par e-mail").text = code
        click("Vérifier le code")
        await("parent connecté")
    }

    @Test fun signInByEmailCodeRefusesMalformedInput() {
        field("Adresse e-mail du parent").text = "parent@exemple"
        click("Recevoir le code")
        // An address without a dot in the domain is refused before any code is sent.
        await("Échec : adresse e-mail invalide")
        field("Adresse e-mail du parent").text = "Parent.Code@example.fr"
        click("Recevoir le code")
        await("Code envoyé à Parent.Code@example.fr")
        field("Code reçu par e-mail").text = "12a456"
        click("Vérifier le code")
        // A code that contains a letter is refused because the code must be six digits.
        await("Échec : le code doit comporter 6 chiffres")
        signIn("Parent.Code@example.fr")
        // The account id is the SHA-256 hex of the address, with the case of its local part kept.
        assertEquals(TestPaidCloud.sha256("Parent.Code@example.fr"), ParentCloud.manager(activity).accountId)
    }

    @Test fun activationOfAnUnpaidAccountEndsWithoutSubscription() {
        signIn("activation@example.fr")
        click("Activer cet appareil")
        // An account that is signed in but has no subscription cannot activate the device, and it
        // gets no entitlement.
        await("Échec : aucun abonnement actif pour ce compte")
        assertFalse(ParentCloud.manager(activity).hasEntitlement())
        // Forgetting the device still works after the failed activation.
        click("Oublier cet appareil")
        await("appareil oublié")
    }

    @Test fun subscriptionSaysPlayBillingIsUnavailable() {
        click("S’abonner avec Google Play")
        // Subscribing is refused until a parent has signed in.
        await("Connecte-toi d’abord")
        signIn("abonnement@example.fr")
        click("S’abonner avec Google Play")
        await("Google Play Billing est indisponible")
        // Clearing the status ensures the second wait sees the message from Restore and not the
        // one left by Subscribe.
        statusView.text = ""
        click("Restaurer les achats")
        await("Google Play Billing est indisponible")
        click("Gérer l’abonnement dans Google Play")
        // Managing the subscription opens the Play subscriptions page.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun exportLogoutAndDeletion() {
        val email = "compte@example.fr"
        signIn(email)
        click("Exporter les données du compte")
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val export = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The export dialog contains both the account hash and the address.
        assertTrue(export, TestPaidCloud.sha256(email) in export && email in export)
        click("Se déconnecter")
        await("parent déconnecté")
        click("Exporter les données du compte")
        // After signing out, export is refused because a signed-in parent is required.
        await("Échec : connexion requise")
        signIn(email)
        click("Supprimer le compte")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion waits for confirmation, which the test gives with the dialog's positive button.
        await("compte supprimé")
    }
}
