/*
 * Hosts every child-facing screen and routes the learning session through them. onCreate chooses
 * first-time parent setup, the good-night screen, or a resumed checkpoint. Each screen is rebuilt
 * from scratch by childScreen, which also clears the parent unlock and the good-night marker.
 * Session changes pass through update, which checkpoints to SessionStore before render picks a
 * screen from the AppState. Device access goes to the Device Owner controller when the app holds
 * that role and to the fallback otherwise, and subclasses can override these steps through the
 * open members.
 */
package bg.childcare

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import bg.childcare.blocking.AppBlockingService
import bg.childcare.blocking.AppBlockingSetupActivity
import bg.childcare.core.AnswerResultCharacterPolicy
import bg.childcare.core.AppState
import bg.childcare.core.AtomicParentConfig
import bg.childcare.core.BulgarianSpeechFormatter
import bg.childcare.core.ChildcareCore
import bg.childcare.core.FrenchQuestionRecording
import bg.childcare.core.GoodNightSchedule
import bg.childcare.core.GoodNightWindow
import bg.childcare.core.HintEngine
import bg.childcare.core.HintVisual
import bg.childcare.core.HintVisualKind
import bg.childcare.core.HintVisualPlanner
import bg.childcare.core.MathHintChoices
import bg.childcare.core.MimiRecordingPolicy
import bg.childcare.core.OfflineBulgarianVoicePolicy
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.Question
import bg.childcare.core.QuestionCatalog
import bg.childcare.core.QuestionDeckStore
import bg.childcare.core.QuestionPoolPolicy
import bg.childcare.core.QuestionPresentation
import bg.childcare.core.QuestionRepository
import bg.childcare.core.Session
import bg.childcare.core.SessionHistoryStore
import bg.childcare.core.SessionStore
import bg.childcare.core.SpeechVoiceOption
import bg.childcare.core.TabletLayoutPolicy
import bg.childcare.core.defaultParentSettings
import bg.childcare.device.DeviceAccessController
import bg.childcare.device.ProvisionedDeviceAccessController
import bg.childcare.device.SafeFallbackDeviceAccessController
import bg.childcare.emergency.EmergencyHandler
import bg.childcare.ui.ColouredLearningShapes
import bg.childcare.ui.ScreenInputVisibility
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/** Left-edge pixels of each dragon frame that are hidden when drawn. */
private const val DRAGON_STRAY_EDGE = 2

/**
 * The app's one screen host: the child's home, tasks, feedback, good night and fallback screens
 * here, the parent screens in ParentScreens.kt. The open members are the plain app's defaults;
 * AppBlockingActivity overrides them for the learning lock.
 */
open class MainActivity : Activity() {
    /** True while a parent screen is shown after a PIN check or during the first setup. */
    internal var parentUnlocked = false
    /**
     * The session in memory; null on the home screen, where learningSession throws.
     */
    private var session: Session? = null
    /**
     * An elapsedRealtime stamp taken at session start or restore; the history gets the time
     * elapsed since it.
     */
    private var sessionStartedAt = 0L
    /**
     * The shell that shows the good-night screen; a non-null parent means that screen is still
     * attached.
     */
    private var goodNightScreen: View? = null
    private var speech: TextToSpeech? = null
    /**
     * Set only by the TextToSpeech init callback; until then readAloud offers the voice policy no
     * voices.
     */
    private var speechReady = false
    /**
     * Player for a packaged question recording; released before a new one replaces it and in
     * onDestroy.
     */
    private var recording: MediaPlayer? = null
    /**
     * Both are replaced each time childScreen builds a screen.
     */
    private lateinit var shell: LinearLayout
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup comes first, so a device without a parent config never reaches good night or
        // learning. The good-night branch yields Unit because showGoodNightIfNeeded has already
        // drawn its screen.
        when {
            !AtomicParentConfig(this).exists() -> showParentSetupScreen()
            showGoodNightIfNeeded() -> Unit
            else -> resumeOrHome()
        }
    }

    override fun onResume() {
        super.onResume()
        // When the window does not apply, this still handles a good-night screen left up after its
        // window ended.
        if (!showGoodNightIfNeeded()) resumeAfterGoodNightIfNeeded()
    }

    override fun onDestroy() {
        speech?.shutdown()
        recording?.release()
        super.onDestroy()
    }

    /**
     * Read fresh on every call, so changes saved in the parent area take effect on the next
     * screen.
     */
    private fun settings() = ParentSettingsStore(this).loadOrDefault(defaultParentSettings)

    internal fun showHome() {
        // This clears only the session in memory; the saved checkpoint is left as it is.
        session = null
        val content = childScreen()
        content.addView(text(getString(R.string.home_title), 26f))
        content.addView(ImageView(this).apply {
            // The parent's avatar when such a drawable is packaged, else the owl.
            val avatar = resources.getIdentifier(settings().avatarId, "drawable", packageName)
            setImageResource(if (avatar != 0) avatar else R.drawable.owl_home)
            contentDescription = getString(R.string.home_artwork_description)
            adjustViewBounds = true
        })
        content.addView(button("Commencer les exercices") { startLearning() })
    }

    fun learningSession(): Session = checkNotNull(session)

    fun openLearningTaskForRelock() {
        // Does nothing while a parent screen is open.
        if (!parentUnlocked) startLearning()
    }

    private fun startLearning() {
        if (showGoodNightIfNeeded()) return
        // A null session means the pool is unusable for the grade, so the child sees the
        // pool-unavailable screen instead.
        val prepared = preparedSession() ?: return showPoolUnavailable()
        sessionStartedAt = SystemClock.elapsedRealtime()
        update(ChildcareCore.startTask(prepared))
    }

    /** A session in progress (or in fallback) comes back after a restart; anything else opens home. */
    private fun resumeOrHome() {
        // With drawNew = false, a finished checkpoint gives null, and the child lands on home
        // rather than in a new draw.
        val restored = if (SessionStore(this).hasCheckpoint()) preparedSession(drawNew = false) else null
        if (restored == null) return showHome()
        sessionStartedAt = SystemClock.elapsedRealtime()
        update(restored)
    }

    /**
     * The checkpoint's session, or a new draw (when drawNew) where there is none to go on with: a
     * finished session's checkpoint gives way too. Null when the pool is unusable or nothing is to
     * be shown. The deck is drawn only when its questions are used, so a restart skips none.
     */
    private fun preparedSession(drawNew: Boolean = true): Session? {
        val settings = settings()
        // QuestionPoolPolicy.isUsable checks the pool for the grade before any session is built or
        // deck drawn.
        val pool = QuestionRepository(QuestionCatalog.runtime(assets)).allFor(settings)
        if (!QuestionPoolPolicy.isUsable(pool, settings.grade)) return null
        val fresh = Session(
            grade = settings.grade,
            questions = emptyList(),
            requiredCorrectAnswers = settings.requiredCorrectAnswers,
            extraTasksPerWrongAnswer = settings.extraTasksPerWrongAnswer,
            parentRuleVersion = AtomicParentConfig(this).ruleVersion(),
            grantRevision = learningGrantRevision(),
        )
        // At least the deck's usual five, so that a wrong answer always has a next task.
        fun draw() = QuestionDeckStore(this).next(settings.grade, pool, maxOf(5, settings.requiredCorrectAnswers))
        // SessionStore.load is given fresh and the pool; below, only the state and questions of
        // the result are read.
        val restored = SessionStore(this).load(fresh, pool)
        return when {
            // A LOCKED or GRANTED checkpoint starts over. fresh draws a new deck when drawNew is
            // true, and the result is null otherwise.
            restored.state == AppState.LOCKED || restored.state == AppState.GRANTED ->
                fresh.takeIf { drawNew }?.copy(questions = draw())
            // A checkpoint with no questions keeps its progress and gets a deck. For example, with
            // requiredCorrectAnswers 3 it draws 5 questions, and with 8 it draws 8.
            restored.questions.isEmpty() -> restored.copy(questions = draw())
            else -> restored
        }
    }

    private fun update(next: Session) {
        session = next
        // The state is saved before it is rendered, so a restart during rendering resumes from the
        // new state.
        SessionStore(this).save(next)
        render()
    }

    private fun render() {
        val current = session ?: return showHome()
        when (current.state) {
            AppState.TASK -> showTask(current)
            // FEEDBACK is always drawn as a wrong answer, because submit shows correct answers
            // without going through update.
            AppState.FEEDBACK -> showResult(current, correct = false)
            AppState.GRANTED -> showSummary(current)
            else -> showFallback(current)
        }
    }

    /** A centred column of the policy's width, above the parent button and the emergency row. */
    private fun childScreen(inputCompanion: View? = null): LinearLayout {
        // Building any child screen closes the parent area and stops the good-night screen from
        // counting as shown. showGoodNightIfNeeded sets the marker again afterwards.
        parentUnlocked = false
        goodNightScreen = null
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 32, 24, 24)
        }
        // The policy's dp width times density gives pixels; for example, 600 dp at density 2.0
        // gives 1200 px.
        val width = TabletLayoutPolicy.contentWidthDp(resources.configuration.screenWidthDp) * resources.displayMetrics.density
        scroll = ScrollView(this).apply {
            addView(content, FrameLayout.LayoutParams(width.toInt(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        }
        shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A zero height with weight 1 lets the scroll view fill the space that the parent
            // button and emergency row leave.
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // Every child screen has the parent's way in, behind the PIN.
            addView(button(getString(R.string.parent_settings)) { showParentUnlock { showParentArea() } })
            addView(emergencyRow())
        }
        ScreenInputVisibility.install(shell, scroll, inputCompanion)
        setContentView(shell)
        return content
    }

    private fun emergencyRow(): LinearLayout {
        val settings = settings()
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Three equal-width buttons, each with width 0 and weight 1. getValue throws if the label
        // map lacks the key "mother" or "father".
        listOf("mother", "father", "112").forEach { id ->
            row.addView(
                Button(this).apply {
                    text = if (id == "112") "112" else settings.emergencyContactLabels.getValue(id)
                    contentDescription = "Contact d’urgence : $text"
                    // The settings are read once when the row is built, so a number saved later
                    // reaches the button only after the screen is rebuilt.
                    setOnClickListener { callEmergency(id, settings.emergencyPhoneNumbers[id]) }
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        return row
    }

    private fun callEmergency(id: String, number: String?) {
        // 112 is always dialable; a parent contact needs a saved number.
        if (id != "112" && number.isNullOrBlank()) {
            Toast.makeText(this, "Le parent n’a pas encore saisi de numéro.", Toast.LENGTH_LONG).show()
            return
        }
        // The session engine knows the parents as Мама and Тати; a finished session stays as it is.
        session?.takeIf { it.state != AppState.GRANTED }?.let {
            // Ids missing from the map pass through as they are, so 112 is recorded as "112".
            update(ChildcareCore.openEmergency(it, mapOf("mother" to "Мама", "father" to "Тати")[id] ?: id))
        }
        // The dialer opens even when no session is in memory, for example from the home screen.
        EmergencyHandler.openDialer(this, id, number)
    }

    private fun showPoolUnavailable() {
        val content = childScreen()
        content.addView(text(getString(R.string.pool_unavailable_with_emergency), 22f))
        content.addView(text(getString(R.string.pool_unavailable_parent_explanation)))
    }

    private fun showTask(current: Session) {
        val question = current.questions[current.index]
        val settings = settings()
        // Created before the screen, so childScreen gets it as the input companion; it joins the
        // layout only for free-text answers.
        val solve = Button(this).apply { text = getString(R.string.solve_task) }
        val content = childScreen(solve)
        content.addView(helperView(settings.helperId))
        val subject = if (question.subject == "math") R.string.subject_math_label else R.string.subject_bel_label
        content.addView(text(getString(subject), 20f))
        // A question without its own term falls back to the parent's term setting.
        content.addView(text(getString(R.string.task_context_label, current.grade, QuestionPresentation.termLabel(question.term ?: settings.term))))
        content.addView(text(getString(R.string.task_progress, current.correctAnswers, current.totalRequiredCorrectAnswers)))
        val remaining = current.remainingCorrectAnswers
        // remaining is both the plural quantity and the format argument.
        content.addView(text(resources.getQuantityString(R.plurals.task_remaining, remaining.toInt(), remaining)))
        content.addView(text(ColouredLearningShapes.format(question.prompt, resources.displayMetrics.density), 28f))
        content.addView(Button(this).apply {
            text = "Écouter la question"
            setOnClickListener { readAloud(question, this) }
        })
        // Stays null for choice questions, which makes addHints skip the math choices.
        var answer: EditText? = null
        if (question.answerType == "choice") {
            // Each option is a button that submits straight away; no text field or solve button is
            // shown.
            QuestionPresentation.choiceOptions(question.options, question.id, current.sessionId).forEach { option ->
                content.addView(button(option) { submit(current, option) })
            }
        } else {
            val required = getString(R.string.task_answer_required)
            val message = text("").apply { visibility = View.GONE }
            val field = EditText(this).apply {
                hint = "Ta réponse"
                addTextChangedListener(TaskTextWatcher(message, required))
            }
            solve.setOnClickListener {
                // A blank answer shows the required message and is not submitted.
                if (field.text.isBlank()) {
                    message.text = required
                    message.visibility = View.VISIBLE
                } else submit(current, field.text.toString())
            }
            content.addView(field)
            content.addView(message)
            content.addView(solve)
            answer = field
        }
        if (settings.hintsEnabled) addHints(content, current, question, answer)
        // The engine is created once, on the first task shown; speechReady stays false until its
        // init callback reports SUCCESS.
        if (speech == null) speech = TextToSpeech(this) { status -> speechReady = status == TextToSpeech.SUCCESS }
    }

    private fun submit(current: Session, answer: String) {
        val next = ChildcareCore.submitAnswer(current, answer)
        // A correct answer that does not end the session is cheered before the next task.
        if (next.state == AppState.TASK && next.correctAnswers > current.correctAnswers) {
            session = next
            SessionStore(this).save(next)
            showResult(next, correct = true)
        } else update(next)
    }

    private fun addHints(content: LinearLayout, current: Session, question: Question, answer: EditText?) {
        // The right choice's place is fixed per session and question.
        val choices = answer?.let { MathHintChoices.forQuestion(question, Math.floorMod((current.sessionId + question.id).hashCode(), 4)) }
        // With no first hint and no choices, no hint button is added at all.
        if (HintEngine.next(question, true, 0) == null && choices == null) return
        val hints = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        var revealed = 0
        val more = Button(this).apply { text = getString(R.string.show_next_hint) }
        more.setOnClickListener {
            // The owl, the picture and the choice buttons are added only on the first tap; later
            // taps add one text hint each.
            if (revealed == 0) {
                hints.addView(owlHint())
                HintVisualPlanner.forQuestion(question)?.let { hints.addView(text(picture(it), 28f)) }
                // Tapping a choice fills the answer field; the child still has to press solve.
                choices?.forEach { choice -> hints.addView(button(choice) { answer?.setText(choice) }) }
            }
            HintEngine.next(question, true, revealed)?.let { hints.addView(text(it)) }
            revealed++
            more.text = getString(R.string.next_hint)
            // The button hides as soon as the next index has no hint.
            if (HintEngine.next(question, true, revealed) == null) more.visibility = View.GONE
        }
        content.addView(more)
        content.addView(hints)
    }

    private fun picture(visual: HintVisual): String = when (visual.kind) {
        HintVisualKind.APPLES -> "🍎".repeat(visual.leftCount) + " + " + "🍎".repeat(visual.rightCount)
        // Crossed-out carrots replace part of the left count; for example, left 5 and crossed 2
        // gives 3 carrots and 2 crosses.
        HintVisualKind.CARROTS -> "🥕".repeat(visual.leftCount - visual.crossedOutCount) + "❌".repeat(visual.crossedOutCount)
        else -> "🕒 ${visual.clockHour} h"
    }

    private fun owlHint(): ImageView = ImageView(this).apply {
        adjustViewBounds = true
        val animation = animated(R.raw.owl_hint_transparent)
        // Without a decodable animation the static owl is shown, and the callback is left
        // unregistered.
        if (animation == null) setImageResource(R.drawable.helper_owl)
        else {
            setImageDrawable(animation)
            animation.registerAnimationCallback(OwlHintEndCallback(this))
        }
        addOnAttachStateChangeListener(OwlHintAttachListener(animation, Ref.ObjectRef(), this@MainActivity))
    }

    /** The raw animation when it decodes to an animated image (API 28 on), else null. */
    private fun animated(raw: Int): AnimatedImageDrawable? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) null
        else runCatching { ImageDecoder.decodeDrawable(ImageDecoder.createSource(resources, raw)) as? AnimatedImageDrawable }.getOrNull()

    /** The chosen helper above the task: dragon frames, or a bobbing picture that spins when tapped. */
    private fun helperView(helperId: String): ImageView = ImageView(this).apply {
        val density = resources.displayMetrics.density
        // The helper gets a fixed height of 120 dp, converted to pixels.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (120 * density).toInt())
        if (helperId == "dragon") {
            val frames = AnimationDrawable()
            listOf(
                R.drawable.helper_dragon_frame_01, R.drawable.helper_dragon_frame_02, R.drawable.helper_dragon_frame_03,
                R.drawable.helper_dragon_frame_04, R.drawable.helper_dragon_frame_05, R.drawable.helper_dragon_frame_06,
            ).forEach { frames.addFrame(CleanFrameDrawable(DRAGON_STRAY_EDGE, this@MainActivity.getDrawable(it)!!), 120) }
            setImageDrawable(frames)
            addOnAttachStateChangeListener(FrameStopOnDetachListener(frames))
            // Posted, so the frames start once the view is attached.
            post { frames.start() }
            // Leaves apply here, so the dragon gets neither the bob nor the tap spin.
            return@apply
        }
        setImageResource(
            when (helperId) {
                "pencil" -> R.drawable.helper_pencil
                "wizard" -> R.drawable.wizard_premium_poster
                "witch" -> R.drawable.witch_approved_poster
                else -> R.drawable.helper_owl
            }
        )
        val helper = this
        // Rises 8 dp and returns, 1.2 s each way, without end.
        val idle = ObjectAnimator.ofFloat(helper, View.TRANSLATION_Y, 0f, -8 * density).apply {
            duration = 1_200L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
        addOnAttachStateChangeListener(HelperAnimatorDetachListener(idle, null))
        post { idle.start() }
        // A tap stops the bob and spins the helper once around its Y axis in 700 ms. The bob
        // restarts only if the view is still attached when the spin ends.
        setOnClickListener {
            idle.cancel()
            ObjectAnimator.ofFloat(helper, View.ROTATION_Y, 0f, 360f).apply {
                duration = 700L
                addListener(SpinEndListener(helper) { if (helper.isAttachedToWindow) idle.start() })
                start()
            }
        }
    }

    /** The helper's success or wrong poster, animation and voice (AnswerResultCharacterPolicy). */
    private fun resultView(correct: Boolean): View {
        val helper = AnswerResultCharacterPolicy.helperId(correct, settings().helperId)
        // The pencil helper has its own view and skips the poster, animation and voice setup
        // below.
        if (helper == "pencil") return PencilLessonView(this)
        val image = ImageView(this).apply { adjustViewBounds = true }
        // An empty holder shared with the attach listener, which gets the player through it.
        val music = Ref.ObjectRef<MediaPlayer?>()
        if (helper == "owl") {
            val animation = animated(if (correct) R.raw.owl_success_transparent else R.raw.owl_wrong_transparent)
            if (animation != null) image.setImageDrawable(animation)
            else image.setImageResource(if (correct) R.drawable.owl_success_poster else R.drawable.owl_wrong_poster)
            image.addOnAttachStateChangeListener(
                if (correct) OwlSuccessAttachListener(animation, music, this) else OwlWrongAttachListener(animation, music, this)
            )
            return image
        }
        val (poster, raw, voice) = when (helper) {
            "wizard_wrong" -> Triple(R.drawable.wizard_wrong_poster, R.raw.wizard_wrong_transparent, R.raw.wizard_wrong_voice)
            "witch" -> Triple(R.drawable.witch_approved_poster, R.raw.witch_success_transparent, R.raw.witch_success_voice)
            "witch_wrong" -> Triple(R.drawable.witch_wrong_poster, R.raw.witch_wrong_transparent, R.raw.witch_wrong_voice)
            else -> Triple(R.drawable.wizard_premium_poster, R.raw.wizard_success_transparent, R.raw.wizard_success_voice)
        }
        // The animation goes in a holder because ApprovedResultAttachListener takes one.
        val animation = Ref.ObjectRef<AnimatedImageDrawable?>().apply { element = animated(raw) }
        // setImageDrawable returns Unit, so the poster is used only when no animation decoded.
        animation.element?.let(image::setImageDrawable) ?: image.setImageResource(poster)
        image.addOnAttachStateChangeListener(ApprovedResultAttachListener(animation, music, this, voice))
        return image
    }

    private fun showResult(current: Session, correct: Boolean) {
        val content = childScreen()
        content.addView(resultView(correct))
        if (correct) content.addView(text("Bravo ! C’est la bonne réponse.", 22f))
        else {
            // The question is still at the current index, since feedback comes before
            // continueAfterFeedback moves on.
            val question = current.questions[current.index]
            content.addView(text(QuestionPresentation.expectedAnswerSentence(question.answer), 22f))
            content.addView(text(QuestionPresentation.wrongAnswerExplanation(question.explanation)))
            // The extra-task note appears only when the parent set a positive count.
            if (current.extraTasksPerWrongAnswer > 0) {
                content.addView(text(getString(R.string.wrong_answer_extra_tasks, current.extraTasksPerWrongAnswer)))
            }
        }
        // On a correct answer the next task is already saved, so render is enough; on a wrong
        // answer the engine moves on and the new state is checkpointed.
        content.addView(button("Continuer") { if (correct) render() else update(ChildcareCore.continueAfterFeedback(current)) })
    }

    private fun showSummary(current: Session) {
        val settings = settings()
        val content = childScreen()
        content.addView(resultView(correct = true))
        content.addView(text(getString(R.string.session_summary, current.correctAnswers, current.attempts), 24f))
        content.addView(button("Retour à l’accueil") { showHome() })
        // The history entry and the grant request both happen while this screen is built.
        SessionHistoryStore(this).record(current, SystemClock.elapsedRealtime() - sessionStartedAt)
        // Only a GRANTED result hands over to onLearningAccessGranted, which by default opens
        // home.
        if (grantCompletedLearningAccess(settings.accessDurationMinutes) == DeviceAccessController.Result.GRANTED) {
            onLearningAccessGranted()
        }
    }

    /** Safe fallback, or an emergency call, holds the session until a parent restores it. */
    private fun showFallback(current: Session) {
        val content = childScreen()
        content.addView(
            text(
                if (current.state == AppState.EMERGENCY) "Appel d’urgence. Un parent peut reprendre les exercices."
                else getString(R.string.safe_fallback),
                22f
            )
        )
        content.addView(button("Reprise par un parent") {
            // The restore runs only in the callback given to showParentUnlock. It records the
            // interrupted session, restarts the clock, and checkpoints the restored task.
            showParentUnlock {
                SessionHistoryStore(this).record(current, SystemClock.elapsedRealtime() - sessionStartedAt)
                sessionStartedAt = SystemClock.elapsedRealtime()
                update(ChildcareCore.startTask(ChildcareCore.parentRestore(current)))
            }
        })
    }

    private fun readAloud(question: Question, control: Button) {
        // A packaged recording takes priority over synthesis; any earlier player is released
        // first.
        recordingFile(question)?.let { file ->
            recording?.release()
            recording = MediaPlayer().apply {
                // The descriptor is closed once setDataSource has it; prepare runs synchronously
                // before start.
                assets.openFd(file).use { setDataSource(it) }
                prepare()
                start()
            }
            return
        }
        val tts = speech
        // Before the engine is ready, the voice policy is given an empty list.
        val voices = if (speechReady && tts != null) tts.voices.orEmpty() else emptySet()
        val voice = OfflineBulgarianVoicePolicy.select(
            voices.map {
                SpeechVoiceOption(
                    it.name, it.locale.language, it.isNetworkConnectionRequired, it.quality,
                    TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in it.features
                )
            }
        )
        if (tts == null || voice == null) {
            control.text = "Aucune voix hors ligne n’est installée : demande à un adulte de lire la question."
            return
        }
        // voice.name comes from this same set of voices, so first finds it.
        tts.setVoice(voices.first { it.name == voice.name })
        // QUEUE_FLUSH drops any speech in progress; the question id serves as the utterance id.
        tts.speak(BulgarianSpeechFormatter.format(question.spokenPrompt ?: question.prompt), TextToSpeech.QUEUE_FLUSH, null, question.id)
    }

    /** The packaged recording of this question that its policy accepts; none is shipped. */
    private fun recordingFile(question: Question): String? = runCatching {
        // The manifest is read on every call. A missing asset or bad JSON makes the whole lookup
        // return null.
        val rows = JSONArray(assets.open("speech/grade1/manifest.json").bufferedReader().use { it.readText() })
        (0 until rows.length()).map(rows::getJSONObject).firstNotNullOfOrNull { row ->
            FrenchQuestionRecording.fromManifest(row)?.takeIf { it.matches(question) }?.audioFile
                ?: row.optString("audioFile").takeIf { MimiRecordingPolicy.permits(row) && row.optString("id") == question.id }
        }
    }.getOrNull()

    private fun goodNightWindow(): GoodNightWindow? {
        // No window applies while a parent screen is open or when a subclass switches the
        // restriction off.
        if (parentUnlocked || !goodNightRestrictionActive()) return null
        val settings = settings()
        return GoodNightSchedule(settings.goodNightEnabled, settings.goodNightStartHour, settings.goodNightEndHour)
            .window(ZonedDateTime.now())
    }

    /** Shows the good-night screen inside the window; true while it applies. */
    fun showGoodNightIfNeeded(): Boolean {
        val window = goodNightWindow() ?: return false
        // An attached screen is not rebuilt, which also avoids posting a second delayed check.
        if (goodNightScreen?.parent != null) return true
        val content = childScreen()
        content.addView(ImageView(this).apply {
            setImageResource(R.drawable.good_night_cradle)
            adjustViewBounds = true
        })
        content.addView(text(getString(R.string.night_until_message, window.endLabel), 24f))
        // Set after childScreen has cleared it, so this shell marks the good-night screen.
        goodNightScreen = shell
        // Looks again once the window has ended, in case the screen is still up.
        shell.postDelayed(
            { if (!showGoodNightIfNeeded()) resumeAfterGoodNightIfNeeded() },
            Duration.between(ZonedDateTime.now(), window.end).toMillis() + 1_000L
        )
        return true
    }

    /** When the good-night screen is up but its window has ended, onGoodNightEnded decides. */
    fun resumeAfterGoodNightIfNeeded(): Boolean {
        if (goodNightScreen?.parent == null || goodNightWindow() != null) return false
        goodNightScreen = null
        // The default onGoodNightEnded opens home and returns true; an override returning false
        // lets the session render again.
        if (onGoodNightEnded()) return true
        render()
        return false
    }

    /** Device Owner policy when the app holds it, else the fallback that never grants. */
    private fun deviceAccess(): DeviceAccessController =
        ProvisionedDeviceAccessController(this).takeIf { it.isDeviceOwner } ?: SafeFallbackDeviceAccessController()

    open fun onParentLearningSettingsChanged() {
        // Every parent change to the learning settings asks the device controller to keep the
        // device locked.
        deviceAccess().keepLocked()
    }

    /**
     * Returning false from an override turns off every good-night check.
     */
    open fun goodNightRestrictionActive(): Boolean = true

    open fun onGoodNightEnded(): Boolean {
        showHome()
        return true
    }

    /**
     * The grant revision is stored in every new Session; this default is null.
     */
    open fun learningGrantRevision(): Long? = null

    open fun learningControlStatus(): String =
        if (deviceAccess() is ProvisionedDeviceAccessController) "L’application est propriétaire de l’appareil : elle en contrôle l’accès."
        else getString(R.string.safe_fallback)

    /**
     * The default ignores the duration and makes a single grant request.
     */
    open fun grantCompletedLearningAccess(durationMinutes: Int?): DeviceAccessController.Result = deviceAccess().grantAccess()

    open fun onLearningAccessGranted() = showHome()

    open fun addParentDeviceControls(form: LinearLayout) {
        form.addView(button("Configurer le verrouillage éducatif") {
            val intent = Intent(this, AppBlockingSetupActivity::class.java)
            // The service is told before the setup screen opens.
            AppBlockingService.beforeProtectedNavigation(this, intent)
            startActivity(intent)
        })
        addDeviceOwnerProbeControls(form)
    }

    /**
     * Like the learning grant, the default ignores the duration.
     */
    open fun grantPhoneAccess(durationMinutes: Int?): DeviceAccessController.Result = deviceAccess().grantAccess()

    open fun disableManagedRestrictions(): DeviceAccessController.Result = deviceAccess().grantAccess()

    private fun text(value: CharSequence, size: Float = 18f) = TextView(this).apply {
        text = value
        textSize = size
    }

    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { action() }
    }

    companion object
}
