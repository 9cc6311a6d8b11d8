/*
 * Drives MainActivity's parent screens under Robolectric the way a parent would: it finds views by
 * hint, text or tag, types, clicks, and then checks toasts, visible text and what the stores
 * saved. The helpers walk the whole decor view tree on each call, so each step acts on whatever is
 * shown at that moment. Each click idles the main looper before the next assertion. Tests that
 * need an existing parent save a PIN and settings through ParentConfigurationStore before the
 * activity starts. RecordingActivity replaces the calls the parent area makes to the lock. The
 * night-end and week-control helpers on MainActivity are also called directly with chosen inputs.
 */
package bg.childcare

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import bg.childcare.blocking.AppBlockingSetupActivity
import bg.childcare.core.ParentConfigurationStore
import bg.childcare.core.ParentPinStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.ParentSettingsValidator
import bg.childcare.device.DeviceAccessController
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParentScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Saved as the starting configuration by some tests, and passed as the fallback to
     * loadOrDefault when a test reads the settings back.
     */
    private val defaults = ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"))

    /** Records what the parent area asks of the lock. */
    class RecordingActivity : MainActivity() {
        var changes = 0
        // Null is a real request here, so -1 marks that grantPhoneAccess was never called.
        var grantedMinutes: Int? = -1
        override fun onParentLearningSettingsChanged() { changes++ }
        override fun grantPhoneAccess(durationMinutes: Int?): DeviceAccessController.Result {
            grantedMinutes = durationMinutes
            // Returning LOCKED makes the parent area report that the phone stays locked, which the
            // grant test checks through the toast.
            return DeviceAccessController.Result.LOCKED
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its first screen is built
     * before the test looks for views.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Moves the main looper 100 ms forward, so work posted with a short delay also runs before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * Lists the view and all its descendants depth first; the screens are searched by text and
     * hint rather than by id.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private inline fun <reified T : View> Activity.views() = window.decorView.all().filterIsInstance<T>()
    /**
     * Uses the first EditText whose hint matches exactly; if none matches, first() throws and the
     * test fails.
     */
    private fun Activity.type(hint: String, text: String) = views<EditText>().first { it.hint == hint }.setText(text)
    /**
     * Button text must match in full, and the idle afterwards lets any screen change settle before
     * the next lookup.
     */
    private fun Activity.click(text: String) { views<Button>().first { it.text == text }.performClick(); idle() }
    /**
     * Spinners are found by a tag that equals their visible label.
     */
    private fun Activity.spinner(label: String) = window.decorView.findViewWithTag<Spinner>(label)
    /**
     * Matches a substring on every TextView, and Buttons and EditTexts are TextViews too, so typed
     * input also counts as shown.
     */
    private fun Activity.shown(text: String) = views<TextView>().any { it.text.contains(text) }
    /**
     * Returns the text of the latest toast, so each assertion checks only the message from the
     * most recent click.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun firstStartSavesAfterMistakesAndShowsRecoveryCodeOnce() {
        val activity = start()
        // No PIN has been typed yet, so the first refusal is about the PIN itself.
        activity.click("Enregistrer")
        assertEquals(activity.getString(R.string.settings_pin_invalid), toast())
        activity.type("Code PIN parental", "2468")
        activity.type("Confirme le code PIN", "2469")
        activity.click("Enregistrer")
        assertEquals(activity.getString(R.string.settings_pin_mismatch), toast())
        activity.type("Confirme le code PIN", "2468")
        // The validator's rules come back as the settings_* texts or its own French text.
        activity.type("Téléphone : Maman", "12")
        activity.click("Enregistrer")
        assertEquals(activity.getString(R.string.settings_phone_invalid), toast())
        activity.type("Téléphone : Maman", "0888 123 456")
        // Clearing the father's contact name breaks only the label rule, because the phone field
        // now passes.
        activity.type("Nom du contact : Papa", "")
        activity.click("Enregistrer")
        assertEquals(activity.getString(R.string.settings_contact_label_invalid), toast())
        activity.type("Nom du contact : Papa", "Papi")
        // Turning the term filter on without choosing a term makes the validator refuse with its
        // own CHOOSE_SCHEDULE text; the second click at the next step turns the filter off again.
        activity.click("Filtrer par semestre")
        activity.click("Enregistrer")
        assertEquals(ParentSettingsValidator.CHOOSE_SCHEDULE, toast())
        activity.click("Filtrer par semestre")
        // Index 1 is saved as grade 2, and index 3 of the answers spinner as 10 required answers,
        // as checked below.
        activity.spinner("Classe").setSelection(1)
        activity.spinner("Bonnes réponses requises").setSelection(3)
        activity.click("Enregistrer")

        assertTrue(activity.shown("Code de récupération : "))
        val saved = ParentSettingsStore(context).loadOrDefault(defaults)
        assertEquals(listOf(2, 10), listOf(saved.grade, saved.requiredCorrectAnswers))
        // Only the mother's number was typed, so the saved map has that one entry and none for
        // father or 112.
        assertEquals(mapOf("mother" to "0888 123 456"), saved.emergencyPhoneNumbers)
        assertEquals("Papi", saved.emergencyContactLabels["father"])
        assertTrue(ParentPinStore(context).loadAuthenticator()!!.verify("2468"))
        // Closing the recovery code dialog goes to the child's home screen with the parent area
        // still locked.
        activity.click("OK")
        assertFalse(activity.parentUnlocked)
        assertTrue(activity.shown(activity.getString(R.string.home_title)))
    }

    @Test
    fun parentUnlockRefusesWrongPinThenOpens() {
        // The parent is already configured, so start() opens the child's home, and the parent area
        // needs the PIN.
        ParentConfigurationStore(context).save("2468", defaults)
        val activity = start()
        activity.click(activity.getString(R.string.parent_settings))
        activity.type("Code PIN parental", "1111")
        activity.click("Déverrouiller")
        assertEquals(activity.getString(R.string.invalid_parent_pin), toast())
        assertFalse(activity.parentUnlocked)
        activity.type("Code PIN parental", "2468")
        activity.click("Déverrouiller")
        assertTrue(activity.parentUnlocked)
        // The history line is shown only inside the unlocked parent area.
        assertTrue(activity.shown("Historique : "))
        activity.click("Configurer le verrouillage éducatif")
        // nextStartedActivity takes the recorded intent, so this sees the intent from the click
        // just before.
        assertEquals(AppBlockingSetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun forgottenPinTakesOnlyTheRecoveryCode() {
        // save returns the recovery code for this configuration; the test keeps it to restore
        // access later.
        val code = ParentConfigurationStore(context).save("2468", defaults)
        val activity = start()
        activity.click(activity.getString(R.string.parent_settings))
        activity.click(activity.getString(R.string.forgot_parent_pin))
        // A code that was not issued by the save above is refused, even though the new PIN and its
        // confirmation match.
        activity.type("Code de récupération", "0000-0000-0000-0000-0000-0000-0000-0000")
        activity.type("Nouveau code PIN", "1357")
        activity.type("Confirme le nouveau code PIN", "1357")
        activity.click(activity.getString(R.string.parent_restore))
        assertEquals("Code de récupération incorrect.", toast())
        activity.type("Code de récupération", code)
        activity.click(activity.getString(R.string.parent_restore))
        // A new recovery code is shown after restoring. The old code must not appear anywhere, and
        // that includes the input fields.
        assertTrue(activity.shown("Code de récupération : ") && !activity.shown(code))
        activity.click("OK")
        // The PIN chosen during recovery now unlocks the parent area.
        activity.type("Code PIN parental", "1357")
        activity.click("Déverrouiller")
        assertTrue(activity.shown("Historique : "))
    }

    @Test
    fun parentAreaSavesSettingsGrantsAndShowsHistoryStatusAndDocuments() {
        // A record from before week sets: its cumulative selection becomes weeks 1 to 20.
        ParentConfigurationStore(context).save(
            "2468", defaults.copy(term = 2, teachingWeek = 20, legacyCumulativeSelection = true, accessDurationMinutes = 60)
        )
        // Two sessions give 2 sessions, 4 + 2 = 6 exercises and 3 + 2 = 5 right answers, the
        // totals checked after unlocking.
        File(context.filesDir, "session_history.json")
            .writeText("""[{"id":"a","grade":3,"attempted":4,"correct":3,"elapsed":1},{"id":"b","grade":3,"attempted":2,"correct":2,"elapsed":1}]""")
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        activity.click(activity.getString(R.string.parent_settings))
        activity.type("Code PIN parental", "2468")
        activity.click("Déverrouiller")
        assertTrue(activity.shown("séances 2 · exercices 6 · bonnes réponses 5"))
        // The status text is read from the activity itself, so the check holds whatever the
        // current lock state is.
        assertTrue(activity.shown(activity.learningControlStatus()))

        // Uses the saved 60-minute access duration; RecordingActivity records it and answers
        // LOCKED, which gives the toast below.
        activity.click("Autoriser le téléphone maintenant")
        assertEquals(60, activity.grantedMinutes)
        assertEquals("Le téléphone reste verrouillé.", toast())

        // The fourth duration entry is saved as a null accessDurationMinutes.
        activity.spinner("Durée de l’accès").setSelection(3)
        // Clicking the subject label adds that subject to the math already saved.
        activity.click(activity.getString(R.string.subject_bel_label))
        activity.click("Enregistrer")
        val saved = ParentSettingsStore(context).loadOrDefault(defaults)
        assertEquals(null, saved.accessDurationMinutes)
        assertEquals(listOf("math", "bulgarian_language_literature"), saved.subjects)
        assertEquals((1..20).toSet(), saved.teachingWeeks)
        // Saving turns the converted weeks into a normal week filter, and the legacy flag is
        // cleared.
        assertEquals(listOf(true, false, false), listOf(saved.weekFilterEnabled, saved.termFilterEnabled, saved.legacyCumulativeSelection))
        // A single save sends exactly one settings-change notification to the lock.
        assertEquals(1, activity.changes)

        // The privacy link opens the configured URL in another app through ACTION_VIEW.
        activity.click(activity.getString(R.string.public_privacy_title))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.public_privacy_url), opened.dataString)
        // Going back to the child's home locks the parent area again.
        activity.click("Retour à l’accueil de l’enfant")
        assertFalse(activity.parentUnlocked)
    }

    @Test
    fun nightEndAndWeekControlsFollowTheirRules() {
        // End hours run from two hours after the start up to 01:00: a start of 21 gives 23, 0 and
        // 1, and a start of 23 gives only 1.
        assertEquals(listOf(23, 0, 1), MainActivity.showParentSetupScreenEndHours(21))
        assertEquals(listOf(0, 1), MainActivity.showParentSetupScreenEndHours(22))
        assertEquals(listOf(1), MainActivity.showParentSetupScreenEndHours(23))
        val activity = start()
        // Index 2 leaves 01:00 as the only end choice, the same list produced for a start hour of
        // 23.
        activity.spinner("Début de la nuit").setSelection(2)
        idle()
        val end = activity.spinner("Fin de la nuit").adapter
        assertEquals(listOf("01:00"), (0 until end.count).map { end.getItem(it) })

        val weekButton = activity.views<Button>().single { it.text.startsWith("Semaines choisies") }
        // The week button stays disabled until week filtering is switched on.
        assertFalse(weekButton.isEnabled)
        activity.click("Filtrer par semaines scolaires")
        weekButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item position 4 in the dialog list is week 5, because positions start at 0.
        dialog.listView.performItemClick(null, 4, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.selected_school_weeks, "5"), weekButton.text.toString())

        // Grade 1 has 32 weeks without the French practice weeks and 37 with them.
        activity.spinner("Classe").setSelection(0)
        val weeks = mutableSetOf(3, 33, 37)
        val button = Button(activity)
        val enabled = CheckBox(activity)
        // While the box is unchecked, the button is disabled and the chosen weeks are kept; weeks
        // above 32 survive because the flag is true.
        MainActivity.showParentSetupScreenUpdateWeekControl(activity.spinner("Classe"), true, weeks, button, enabled)
        assertEquals(setOf(3, 33, 37), weeks)
        assertFalse(button.isEnabled)
        enabled.isChecked = true
        // With the flag false, grade 1 has 32 weeks, so weeks 33 and 37 are dropped. The checked
        // box enables the button, and its label shows the remaining week.
        MainActivity.showParentSetupScreenUpdateWeekControl(activity.spinner("Classe"), false, weeks, button, enabled)
        assertEquals(setOf(3), weeks)
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.selected_school_weeks, "3"), button.text.toString())
    }
}
