/*
 * Builds the parent screens on top of MainActivity: first setup, PIN unlock, PIN restore with a
 * recovery code, and the settings area. Each screen is made by parentScreen, which replaces the
 * whole content view and returns an empty form. The shared addSettingsFields adds the settings
 * widgets and returns a reader. validated then checks what the reader returns before any store is
 * written. parentUnlocked is set when setup starts or the PIN passes, and leaveParentScreens
 * clears it. Widget state lives only in local closures and listeners, so leaving a screen drops
 * it.
 */
package bg.childcare

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import bg.childcare.blocking.AppBlockingService
import bg.childcare.core.CurriculumSelectionMigration
import bg.childcare.core.CurriculumWeekPolicy
import bg.childcare.core.GoodNightSchedule
import bg.childcare.core.ParentConfigurationStore
import bg.childcare.core.ParentPinStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.ParentSettingsValidator
import bg.childcare.core.QuestionPresentation
import bg.childcare.core.SessionHistoryStore
import bg.childcare.core.defaultParentSettings
import bg.childcare.device.DeviceAccessController
import java.util.Locale
import kotlin.jvm.internal.Ref

/** This French app counts the school year in French practice weeks. */
private const val FRENCH = true

internal fun MainActivity.showParentSetupScreen() {
    // The flag is raised before any PIN exists, because on first setup there is nothing to check
    // yet.
    parentUnlocked = true
    val form = parentScreen("Configuration parentale")
    val pin = pinField(form, "Code PIN parental")
    val confirmation = pinField(form, "Confirme le code PIN")
    // The form starts from the app defaults, not from stored settings.
    val settings = addSettingsFields(form, defaultParentSettings)
    form.addView(Button(this).apply {
        text = "Enregistrer"
        setOnClickListener {
            // The PIN and its confirmation are checked first, and settings are validated only if
            // they pass. save runs only when both succeed. It returns the recovery code, which is
            // shown once; its OK button leaves the parent screens.
            if (newPinAccepted(pin, confirmation)) validated(settings())?.let { valid ->
                runCatching { ParentConfigurationStore(this@showParentSetupScreen).save(pin.text.toString(), valid) }
                    .onSuccess { code ->
                        showRecoveryCode(code) { leaveParentScreens() }
                    }
                    .onFailure { toast(getString(R.string.settings_save_failed)) }
            }
        }
    })
}

internal fun MainActivity.showParentUnlock(onUnlocked: () -> Unit) {
    val form = parentScreen(getString(R.string.parent_unlock_message))
    val pin = pinField(form, "Code PIN parental")
    form.addView(Button(this).apply {
        text = "Déverrouiller"
        setOnClickListener {
            // The authenticator re-reads the stored failure count and lock-out on every attempt.
            val unlocked = ParentPinStore(this@showParentUnlock).loadAuthenticator()?.verify(pin.text.toString()) == true
            // The typed PIN is wiped after every attempt, whether it passed or not.
            pin.text.clear()
            if (!unlocked) {
                toast(getString(R.string.invalid_parent_pin))
            } else {
                // The flag is set before the cloud flow resumes and before the caller's
                // continuation runs, so both see the parent as unlocked.
                parentUnlocked = true
                resumeParentCloudFlow()
                onUnlocked()
            }
        }
    })
    form.addView(Button(this).apply {
        text = getString(R.string.forgot_parent_pin)
        // The caller's onUnlocked is passed on, so a restore followed by a successful unlock ends
        // where a plain unlock would.
        setOnClickListener { showParentRestore(onUnlocked) }
    })
    form.addView(Button(this).apply {
        text = "Retour"
        setOnClickListener { leaveParentScreens() }
    })
}

private fun MainActivity.showParentRestore(onUnlocked: () -> Unit) {
    val form = parentScreen(getString(R.string.parent_restore))
    form.addView(TextView(this).apply { text = getString(R.string.parent_restore_description) })
    val code = EditText(this).apply { hint = "Code de récupération" }
    form.addView(code)
    val pin = pinField(form, "Nouveau code PIN")
    val confirmation = pinField(form, "Confirme le nouveau code PIN")
    form.addView(Button(this).apply {
        text = getString(R.string.parent_restore)
        setOnClickListener {
            // recover gets the typed recovery code, the new PIN and the currently stored settings
            // (defaults if none). So a restore keeps the stored settings and changes only the PIN.
            if (newPinAccepted(pin, confirmation)) runCatching {
                ParentConfigurationStore(this@showParentRestore).recover(
                    code.text.toString(),
                    pin.text.toString(),
                    ParentSettingsStore(this@showParentRestore).loadOrDefault(defaultParentSettings)
                )
            }.onSuccess { newCode ->
                // The new PIN is then checked like any other.
                showRecoveryCode(newCode) { showParentUnlock(onUnlocked) }
            }.onFailure { error ->
                // recover refuses a wrong code with IllegalArgumentException; anything else is a
                // failed write.
                toast(
                    if (error is IllegalArgumentException) "Code de récupération incorrect."
                    else getString(R.string.settings_save_failed)
                )
            }
        }
    })
    form.addView(Button(this).apply {
        text = "Retour"
        // Going back from restore returns to the unlock screen with the same continuation, not to
        // the home.
        setOnClickListener { showParentUnlock(onUnlocked) }
    })
}

internal fun MainActivity.showParentArea() {
    val form = parentScreen(getString(R.string.parent_settings))
    // totals yields three counts, destructured in order as sessions, attempted exercises and
    // correct answers.
    val (sessions, attempted, correct) = SessionHistoryStore(this).totals()
    form.addView(TextView(this).apply {
        text = "Historique : séances $sessions · exercices $attempted · bonnes réponses $correct"
    })
    // The status view is kept so every action below can rewrite it after changing the device
    // state.
    val status = TextView(this).apply { text = learningControlStatus() }
    form.addView(status)
    val settings = addSettingsFields(form, ParentSettingsStore(this).loadOrDefault(defaultParentSettings))
    form.addView(Button(this).apply {
        text = "Enregistrer"
        setOnClickListener {
            // onParentLearningSettingsChanged and the status refresh run only after updateSettings
            // succeeds. A failed save changes nothing visible except the toast.
            validated(settings())?.let { valid ->
                runCatching { ParentConfigurationStore(this@showParentArea).updateSettings(valid) }
                    .onSuccess {
                        onParentLearningSettingsChanged()
                        status.text = learningControlStatus()
                        toast("Réglages enregistrés.")
                    }
                    .onFailure { toast(getString(R.string.settings_save_failed)) }
            }
        }
    })
    form.addView(Button(this).apply {
        text = "Autoriser le téléphone maintenant"
        setOnClickListener {
            // The duration comes from the stored settings, not the form, so unsaved edits on this
            // screen do not affect the grant. It may be null, and that value is passed on as it
            // is.
            val duration = ParentSettingsStore(this@showParentArea).loadOrDefault(defaultParentSettings).accessDurationMinutes
            toast(
                when (grantPhoneAccess(duration)) {
                    DeviceAccessController.Result.GRANTED -> "Le téléphone est accessible."
                    DeviceAccessController.Result.LOCKED -> "Le téléphone reste verrouillé."
                    DeviceAccessController.Result.UNAVAILABLE -> "Impossible d’autoriser le téléphone pour le moment."
                }
            )
            status.text = learningControlStatus()
        }
    })
    form.addView(Button(this).apply {
        text = "Lever les restrictions"
        setOnClickListener {
            toast(
                if (disableManagedRestrictions() == DeviceAccessController.Result.GRANTED) "Les restrictions sont levées."
                else "Impossible de lever les restrictions pour le moment."
            )
            status.text = learningControlStatus()
        }
    })
    addParentDeviceControls(form)
    addParentCloudControls(form)

    form.addView(TextView(this).apply {
        text = getString(R.string.public_documents_title)
        textSize = 20f
    })
    form.addView(TextView(this).apply { text = getString(R.string.public_document_open_in_browser) })
    // Each entry pairs a title with a string resource id. The URL is resolved only when its button
    // is clicked. The offer terms appear only when the show_public_offer_terms flag is true.
    buildList {
        if (resources.getBoolean(R.bool.show_public_offer_terms)) {
            add(getString(R.string.public_offer_terms_title) to R.string.public_offer_terms_url)
        }
        add(getString(R.string.public_privacy_title) to R.string.public_privacy_url)
        add(getString(R.string.public_deletion_title) to R.string.public_deletion_url)
        add("Page de l’essai gratuit" to R.string.public_trial_page_url)
    }.forEach { (title, url) ->
        form.addView(Button(this).apply {
            text = title
            setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(url)))
                // The lock is told first, so the browser opened from the parent area is not blocked.
                AppBlockingService.beforeProtectedNavigation(this@showParentArea, intent)
                startActivity(intent)
            }
        })
    }
    form.addView(Button(this).apply {
        text = "Retour à l’accueil de l’enfant"
        setOnClickListener { leaveParentScreens() }
    })
}

/** The end hours that make a valid good-night schedule with this start: 2 to 4 hours. */
fun MainActivity.Companion.showParentSetupScreenEndHours(startHour: Int): List<Int> =
    listOf(23, 0, 1).filter { GoodNightSchedule(true, startHour, it).isValid() }

/**
 * Drops weeks beyond the school year of the selected grade (position 0 is grade 1), then shows the
 * choice on the button, which works only while the week filter is on.
 */
fun MainActivity.Companion.showParentSetupScreenUpdateWeekControl(
    grade: Spinner,
    frenchPracticeWeeks: Boolean,
    selectedWeeks: MutableSet<Int>,
    teachingWeeks: Button,
    weekEnabled: CheckBox
) {
    // Spinner position 0 is grade 1, so the grade is the position plus one.
    val yearWeeks = CurriculumWeekPolicy.yearWeeks(grade.selectedItemPosition + 1, frenchPracticeWeeks)
    // The selection is trimmed in place, and the set is shared with the dialog and the settings
    // reader. For a year of n weeks, a week n+1 kept from a longer grade is removed here for good.
    selectedWeeks.retainAll { it in 1..yearWeeks }
    // Weeks are sorted for display: {7, 2} shows as "2, 7", and an empty set shows "aucune".
    teachingWeeks.text = teachingWeeks.context.getString(
        R.string.selected_school_weeks,
        selectedWeeks.sorted().joinToString(", ").ifEmpty { "aucune" }
    )
    // Turning the filter off disables the button but keeps the chosen weeks, so turning it back on
    // restores them.
    teachingWeeks.isEnabled = weekEnabled.isChecked
}

/**
 * Adds the settings fields shared by the setup screen and the parent area, filled from initial.
 * The returned function reads the fields into settings, which are not yet validated.
 */
private fun MainActivity.addSettingsFields(form: LinearLayout, initial: ParentSettings): () -> ParentSettings {
    // Settings from before week sets are shown as the weeks their cumulative selection covered.
    val legacy = initial.legacyCumulativeSelection
    // The grade spinner is kept, because the week listener and refreshWeeks read its position
    // directly.
    val (gradeSpinner, grade) = choice(form, "Classe", (1..6).map { it to "Classe $it" }, initial.grade)
    val math = checkBox(form, getString(R.string.subject_math_label), "math" in initial.subjects)
    val french = checkBox(form, getString(R.string.subject_bel_label), "bulgarian_language_literature" in initial.subjects)
    val (_, term) = choice(form, "Semestre", (1..2).map { it to QuestionPresentation.termLabel(it) }, initial.term)
    // For legacy settings the term filter state is derived from grade, subjects and term instead
    // of the stored flag.
    val termFilter = checkBox(
        form,
        "Filtrer par semestre",
        if (legacy) CurriculumSelectionMigration.termEnabled(initial.grade, initial.subjects, initial.term)
        else initial.termFilterEnabled
    )
    // This mutable set is the single copy of the chosen weeks. refreshWeeks, the spinner listener,
    // the dialog and the returned reader all work on it.
    val selectedWeeks = (
        if (legacy) CurriculumSelectionMigration.weeks(initial.grade, initial.subjects, initial.term, initial.teachingWeek)
        else initial.teachingWeeks
        ).toMutableSet()
    // Legacy settings always open with the week filter on, because their selection is turned into
    // weeks.
    val weekFilter = checkBox(form, "Filtrer par semaines scolaires", legacy || initial.weekFilterEnabled)
    val weeks = Button(this)
    form.addView(weeks)
    val refreshWeeks = {
        MainActivity.showParentSetupScreenUpdateWeekControl(gradeSpinner, FRENCH, selectedWeeks, weeks, weekFilter)
    }
    // Called once up front so the button text and enabled state match the initial values before
    // any listener fires.
    refreshWeeks()
    gradeSpinner.onItemSelectedListener =
        WeekSpinnerItemSelectedListener(gradeSpinner, FRENCH, selectedWeeks, weeks, weekFilter)
    weekFilter.setOnCheckedChangeListener { _, _ -> refreshWeeks() }
    weeks.setOnClickListener {
        // The week count follows the grade currently selected in the form, not the initial one.
        val count = CurriculumWeekPolicy.yearWeeks(grade(), FRENCH)
        // Dialog item "which" stands for week which+1, and each tick changes selectedWeeks at
        // once. OK only redraws the button, so weeks ticked before a cancel stay chosen.
        AlertDialog.Builder(this)
            .setTitle("Semaines scolaires")
            .setMultiChoiceItems(
                (1..count).map { "Semaine $it" }.toTypedArray(),
                BooleanArray(count) { it + 1 in selectedWeeks }
            ) { _, which, checked -> if (checked) selectedWeeks += which + 1 else selectedWeeks -= which + 1 }
            .setPositiveButton("OK") { _, _ -> refreshWeeks() }
            .show()
    }

    // The option lists are fixed. A stored value outside a list opens on its first option (see
    // choice), so 4 required answers would show as 1.
    val (_, required) = choice(form, "Bonnes réponses requises", listOf(1, 3, 5, 10, 15, 20).map { it to "$it" }, initial.requiredCorrectAnswers)
    val (_, extraTasks) = choice(form, "Exercices en plus par erreur", listOf(0, 1, 3, 5).map { it to "$it" }, initial.extraTasksPerWrongAnswer)
    // The option key type is Int?, so a stored null duration matches "Sans limite".
    val (_, duration) = choice(
        form,
        "Durée de l’accès",
        listOf(15 to "15 minutes", 30 to "30 minutes", 60 to "60 minutes", null to "Sans limite"),
        initial.accessDurationMinutes
    )
    val hints = checkBox(form, "Indices", initial.hintsEnabled)
    val (_, helper) = choice(
        form,
        "Personnage",
        listOf("owl" to "Chouette", "pencil" to "Crayon", "dragon" to "Dragon", "wizard" to "Magicien", "witch" to "Sorcière"),
        initial.helperId
    )
    // Each of the five groups expands to four ids, giving 20 options. For example, sport and 3
    // give id "avatar_sport_03", labelled "Sport 3".
    val (_, avatar) = choice(
        form,
        "Avatar",
        listOf("fairytale" to "Conte", "sport" to "Sport", "creative" to "Création", "explorer" to "Exploration", "everyday" to "Quotidien")
            .flatMap { (id, label) -> (1..4).map { "avatar_${id}_0$it" to "$label $it" } },
        initial.avatarId
    )
    val (_, theme) = choice(form, "Thème", listOf("blue" to "Bleu", "pink" to "Rose"), initial.interfaceTheme)

    val goodNight = Switch(this).apply {
        text = "Bonne nuit"
        isChecked = initial.goodNightEnabled
    }
    form.addView(goodNight)
    form.addView(TextView(this).apply { text = getString(R.string.night_schedule_explanation) })
    // The start spinner is kept so the listener below can react to a new start hour. Labels come
    // from hourLabel, for example 22 shows "22:00".
    val (nightStartSpinner, nightStart) = choice(form, "Début de la nuit", (21..23).map { it to hourLabel(it) }, initial.goodNightStartHour)
    // The end-hour list is held in a mutable holder so the list can be replaced after the spinner
    // is built. It starts from the stored start hour.
    val nightEndChoices = Ref.ObjectRef<List<Int>>().apply {
        element = MainActivity.showParentSetupScreenEndHours(initial.goodNightStartHour)
    }
    // Only the spinner is kept. Its reader would index the initial list, while the end hour must
    // be read through the holder.
    val nightEnd = choice(form, "Fin de la nuit", nightEndChoices.element.map { it to hourLabel(it) }, initial.goodNightEndHour).first
    // The listener gets the shared holder and the end spinner, so the holder the reader uses is
    // the one it is given.
    nightStartSpinner.onItemSelectedListener = NightEndItemSelectedListener(nightEndChoices, nightEnd, this)

    // Fixed order: mother then father. Each adds a name field and a phone field and is kept as an
    // id, name and phone triple.
    val contacts = listOf("mother" to "Maman", "father" to "Papa").map { (id, label) ->
        val name = textField(form, "Nom du contact : $label", initial.emergencyContactLabels[id].orEmpty())
        val phone = textField(form, "Téléphone : $label", initial.emergencyPhoneNumbers[id].orEmpty()).apply {
            inputType = InputType.TYPE_CLASS_PHONE
        }
        Triple(id, name, phone)
    }
    // The subscription period is edited here with the other settings and saved with them.
    val (_, period) = choice(form, "Abonnement", listOf("monthly" to "Mensuel", "annual" to "Annuel"), initial.subscriptionPeriod)

    // The reader looks at the live widgets on each call, so it returns the current form. copy
    // keeps every field of initial that is not set here.
    return {
        initial.copy(
            grade = grade(),
            subjects = listOfNotNull("math".takeIf { math.isChecked }, "bulgarian_language_literature".takeIf { french.isChecked }),
            term = term(),
            termFilterEnabled = termFilter.isChecked,
            weekFilterEnabled = weekFilter.isChecked,
            teachingWeeks = selectedWeeks.toSet(),
            legacyCumulativeSelection = false,
            requiredCorrectAnswers = required(),
            extraTasksPerWrongAnswer = extraTasks(),
            accessDurationMinutes = duration(),
            hintsEnabled = hints.isChecked,
            helperId = helper(),
            avatarId = avatar(),
            interfaceTheme = theme(),
            goodNightEnabled = goodNight.isChecked,
            goodNightStartHour = nightStart(),
            // The end list follows the start spinner, so it is read from the shared choices.
            goodNightEndHour = nightEndChoices.element[nightEnd.selectedItemPosition],
            emergencyContactLabels = contacts.associate { (id, name, _) -> id to name.text.toString().trim() },
            // An empty phone field means no number is stored for that contact.
            emergencyPhoneNumbers = contacts.mapNotNull { (id, _, phone) ->
                phone.text.toString().trim().takeIf(String::isNotEmpty)?.let { id to it }
            }.toMap(),
            subscriptionPeriod = period(),
        )
    }
}

/** Shows the validator's message for the first broken rule and returns null then. */
private fun MainActivity.validated(settings: ParentSettings): ParentSettings? =
    runCatching { ParentSettingsValidator.validate(settings, french = FRENCH) }.onFailure { error ->
        toast(
            when (error.message) {
                "INVALID_CONTACT_LABEL" -> getString(R.string.settings_contact_label_invalid)
                "INVALID_PHONE_NUMBER" -> getString(R.string.settings_phone_invalid)
                "INVALID_SUBJECTS" -> "Choisis au moins une matière."
                else -> error.message.orEmpty()
            }
        )
    }.getOrNull()

/**
 * The PIN must be four or more digits, so "123" is refused and "12345" passes. The confirmation is
 * compared only after that.
 */
private fun MainActivity.newPinAccepted(pin: EditText, confirmation: EditText): Boolean {
    val value = pin.text.toString()
    // Only the first broken rule is reported. The function returns true only when both rules pass.
    when {
        !value.matches(Regex("\\d{4,}")) -> toast(getString(R.string.settings_pin_invalid))
        value != confirmation.text.toString() -> toast(getString(R.string.settings_pin_mismatch))
        else -> return true
    }
    return false
}

private fun MainActivity.leaveParentScreens() {
    // The flag is cleared before the home screen is shown. The setup save and each button back to
    // the child's home go through here.
    parentUnlocked = false
    showHome()
}

/** Shown once: only the code's digest is stored. */
private fun MainActivity.showRecoveryCode(code: String, onDone: () -> Unit) {
    // This screen replaces the previous one, and the code exists only in this view until onDone
    // moves on.
    val form = parentScreen(getString(R.string.parent_settings))
    form.addView(TextView(this).apply {
        text = getString(R.string.recovery_code_instructions, code)
        textSize = 20f
        // The code can be selected, so it can be copied.
        setTextIsSelectable(true)
    })
    form.addView(Button(this).apply {
        text = "OK"
        // onDone picks the next screen: leaving after setup, or the unlock screen after a restore.
        setOnClickListener { onDone() }
    })
}

/**
 * Each call replaces the whole content view. The caller adds its widgets to the returned form,
 * which is the child of a ScrollView.
 */
private fun MainActivity.parentScreen(title: String): LinearLayout {
    val form = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // These padding values are raw pixels, not density-scaled.
        setPadding(24, 32, 24, 24)
    }
    form.addView(TextView(this).apply {
        text = title
        textSize = 25f
    })
    val screen = ScrollView(this).also { it.addView(form) }
    // Keeps the form clear of the system bars and the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(screen) { view, insets ->
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        // The bottom padding takes whichever is taller, the navigation bar or the keyboard, so the
        // lowest fields can still be scrolled into view.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, maxOf(systemBars.bottom, ime.bottom))
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    setContentView(screen)
    // Asks for an inset pass so the listener runs for the newly set view.
    ViewCompat.requestApplyInsets(screen)
    return form
}

/** A labelled spinner tagged with its label, and a reader of its selected value. */
private fun <T> MainActivity.choice(
    form: LinearLayout,
    label: String,
    options: List<Pair<T, String>>,
    selected: T
): Pair<Spinner, () -> T> {
    form.addView(TextView(this).apply { text = label })
    val spinner = Spinner(this).apply {
        // The spinner is tagged with its label text.
        tag = label
        adapter = ArrayAdapter(this@choice, android.R.layout.simple_spinner_dropdown_item, options.map { it.second })
        // When selected matches no option, indexOfFirst gives -1 and the spinner falls back to the
        // first option.
        setSelection(options.indexOfFirst { it.first == selected }.coerceAtLeast(0))
    }
    form.addView(spinner)
    // The reader maps the current position back to its option key each time it is called.
    return spinner to { options[spinner.selectedItemPosition].first }
}

/**
 * Locale.ROOT keeps ASCII digits on every device locale: 5 gives "05:00".
 */
private fun hourLabel(hour: Int) = String.format(Locale.ROOT, "%02d:00", hour)

private fun MainActivity.checkBox(form: LinearLayout, label: String, checked: Boolean) =
    CheckBox(this).apply {
        text = label
        isChecked = checked
    }.also(form::addView)

private fun MainActivity.textField(form: LinearLayout, label: String, value: String) =
    EditText(this).apply {
        hint = label
        setText(value)
    }.also(form::addView)

private fun MainActivity.pinField(form: LinearLayout, label: String) =
    EditText(this).apply {
        hint = label
        // The number-password variation keeps the keypad numeric and masks the typed digits.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }.also(form::addView)

/**
 * Each message uses the long toast duration.
 */
private fun MainActivity.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
