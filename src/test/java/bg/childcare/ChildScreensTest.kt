package bg.childcare

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import bg.childcare.core.AppState
import bg.childcare.core.HintEngine
import bg.childcare.core.ParentConfigurationStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.Question
import bg.childcare.core.QuestionCatalog
import bg.childcare.core.QuestionDeckStore
import bg.childcare.core.QuestionPoolPolicy
import bg.childcare.core.QuestionPresentation
import bg.childcare.core.QuestionRepository
import bg.childcare.core.SessionHistoryStore
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChildScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    // Grade 1 math of weeks 3 and 9: "Combien font 3 + 4 ?" and the apple problem. One answer is
    // required, so a session of one question would end in fallback after the wrong answer.
    private val settings = ParentSettings(
        1, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"),
        emergencyPhoneNumbers = mapOf("mother" to "0601020304"), weekFilterEnabled = true,
        teachingWeeks = setOf(3, 9), requiredCorrectAnswers = 1, extraTasksPerWrongAnswer = 3,
    )

    private fun start(saved: ParentSettings = settings): ActivityController<MainActivity> {
        ParentConfigurationStore(context).save("2468", saved)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private inline fun <reified T : View> Activity.views() = window.decorView.all().filterIsInstance<T>()
    private fun Activity.click(text: String) {
        views<Button>().first { it.text == text && it.isShown }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    private fun Activity.shown(text: String) = views<TextView>().any { it.isShown && it.text.contains(text) }
    private fun MainActivity.question() = learningSession().let { it.questions[it.index] }
    private fun MainActivity.answer(text: String) {
        views<EditText>().single { it.hint == "Ta réponse" }.setText(text)
        click(getString(R.string.solve_task))
    }

    @Test
    fun sessionRunsFromHomeToSummaryWithMistakesAndResumesAfterRestart() {
        val controller = start()
        var activity = controller.get()
        activity.click("Commencer les exercices")
        activity.click(activity.getString(R.string.solve_task))
        assertTrue(activity.shown(activity.getString(R.string.task_answer_required)))
        val missed = activity.question()
        activity.answer("99")
        assertTrue(activity.shown(QuestionPresentation.expectedAnswerSentence(missed.answer)))
        assertTrue(activity.shown(missed.explanation))
        assertTrue(activity.shown(activity.getString(R.string.wrong_answer_extra_tasks, 3)))
        activity.click("Continuer")
        activity.answer(activity.question().answer)
        activity.click("Continuer")
        assertTrue(activity.shown(activity.getString(R.string.task_progress, 1, 4)))

        activity = controller.recreate().get()
        assertTrue(activity.shown(activity.getString(R.string.task_progress, 1, 4)))
        assertTrue(activity.shown(activity.resources.getQuantityString(R.plurals.task_remaining, 3, 3)))
        repeat(3) {
            activity.answer(activity.question().answer)
            if (it < 2) activity.click("Continuer")
        }
        assertTrue(activity.shown(activity.getString(R.string.session_summary, 4, 5)))
        assertEquals(Triple(1, 5, 1), SessionHistoryStore(context).totals())
        // The plain app without Device Owner grants nothing, so the summary stays until home.
        activity.click("Retour à l’accueil")
        assertTrue(activity.shown(activity.getString(R.string.home_title)))
    }

    @Test
    fun hintsShowStepsPictureAndChoicesAndReadingAloudSaysNoVoice() {
        val activity = start().get()
        activity.click("Commencer les exercices")
        activity.click("Écouter la question")
        assertTrue(activity.shown("Aucune voix hors ligne"))
        val question = activity.question()
        activity.click(activity.getString(R.string.show_next_hint))
        assertTrue(activity.shown(HintEngine.next(question, true, 0)!!))
        assertTrue(activity.shown("🍎"))
        activity.click(question.answer)
        assertEquals(question.answer, activity.views<EditText>().single().text.toString())
        activity.click(activity.getString(R.string.next_hint))
        assertTrue(activity.shown(HintEngine.next(question, true, 1)!!))
        assertFalse(activity.views<Button>().any { it.isShown && it.text == activity.getString(R.string.next_hint) })
    }

    @Test
    fun unusablePoolTellsChildAndParent() {
        val activity = start(settings.copy(teachingWeeks = setOf(1))).get()
        activity.click("Commencer les exercices")
        assertTrue(activity.shown(activity.getString(R.string.pool_unavailable_with_emergency)))
        assertTrue(activity.shown(activity.getString(R.string.pool_unavailable_parent_explanation)))
    }

    @Test
    fun emergencyDialsOrSaysNumberMissingAndParentRestoresSession() {
        val activity = start().get()
        activity.click("Papa")
        assertEquals("Le parent n’a pas encore saisi de numéro.", ShadowToast.getTextOfLatestToast())
        activity.click("Commencer les exercices")
        activity.answer("99")
        activity.click("Maman")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0601020304", dial.dataString)
        assertEquals(AppState.EMERGENCY, activity.learningSession().state)
        activity.click("Reprise par un parent")
        activity.views<EditText>().single().setText("2468")
        activity.click("Déverrouiller")
        assertEquals(AppState.TASK, activity.learningSession().state)
        assertEquals(0, activity.learningSession().correctAnswers)
        assertTrue(activity.shown(activity.getString(R.string.task_progress, 0, 1)))
    }

    @Test
    fun brokenCheckpointFallsBackSafely() {
        val controller = start()
        controller.get().click("Commencer les exercices")
        val prefs = context.getSharedPreferences("childcare_session", 0)
        prefs.edit().putString("checkpoint", prefs.getString("checkpoint", "")!!.replace("\"grade\":1", "\"grade\":2")).commit()
        val activity = controller.recreate().get()
        assertEquals(AppState.SAFE_FALLBACK, activity.learningSession().state)
        assertTrue(activity.shown(activity.getString(R.string.safe_fallback)))
    }

    @Test
    fun goodNightReplacesTasksUntilItsEnd() {
        val zone = TimeZone.getDefault()
        fun localHour(hour: Int) = TimeZone.setDefault(
            TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 12, 24) - 12))
        )
        try {
            localHour(22)
            val controller = start(settings.copy(goodNightEnabled = true, goodNightStartHour = 21, goodNightEndHour = 1))
            val activity = controller.get()
            assertTrue(activity.shown(activity.getString(R.string.night_until_message, "01:00")))
            activity.click(activity.getString(R.string.parent_settings))
            assertTrue(activity.shown(activity.getString(R.string.parent_unlock_message)))
            activity.click("Retour")
            activity.click("Commencer les exercices")
            assertTrue(activity.shown(activity.getString(R.string.night_until_message, "01:00")))
            localHour(10)
            controller.pause().resume()
            assertTrue(activity.shown(activity.getString(R.string.home_title)))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun bankServesEveryGradeSubjectAndTerm() {
        val bank = QuestionCatalog.runtime(context.assets)
        assertEquals(96, bank.size)
        for (grade in 1..6) for (term in 1..2) for (subjects in listOf("math", "bulgarian_language_literature").let { listOf(it, it.take(1), it.drop(1)) }) {
            val pool = QuestionRepository(bank).allFor(settings.copy(grade = grade, subjects = subjects, term = term, weekFilterEnabled = false, requiredCorrectAnswers = 5))
            assertTrue(QuestionPoolPolicy.isUsable(pool, grade))
            assertEquals(if (subjects.size == 2) 5 else 4, QuestionDeckStore(context).next(grade, pool, 5).size)
        }
        // Approved mental math with a language pool big enough for a whole round: still five.
        val mental = listOf("calculation", "calculation", "unknown", "logic", "word").mapIndexed { i, kind -> Question("m$i", 2, "", "1", approved = true, mentalTaskType = kind) }
        val language = List(5) { Question("l$it", 2, "", "a", subject = "bulgarian_language_literature") }
        assertEquals(5, QuestionDeckStore(context).next(2, mental + language, 5).size)
    }
}
