/*
 * Robolectric tests that save parent credentials and settings through ParentConfigurationStore and
 * read them back through ParentPinStore, ParentSettingsStore and AtomicParentConfig. Each check
 * builds a new reader from the same application context, so a passing check shows the state was
 * persisted rather than kept in an object. The tests cover PIN format, lockout after failed
 * attempts, single-use recovery codes, a full settings round trip, which fields change the rule
 * version, and falling back on older or malformed records.
 */
package bg.childcare.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParentConfigurationStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Baseline settings, used both as the saved value and as the default given to loadOrDefault.
     */
    private val settings = ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"))

    @Test
    fun savedPinUnlocksAndFiveFailuresLockAcrossRestart() {
        // Before anything is saved there is no authenticator.
        assertNull(ParentPinStore(context).loadAuthenticator())
        // A PIN containing a letter makes save throw with the message PIN_INVALID.
        assertEquals("PIN_INVALID", runCatching { ParentConfigurationStore(context).save("12a4", settings) }.exceptionOrNull()?.message)
        ParentConfigurationStore(context).save("1234", settings)
        val authenticator = ParentPinStore(context).loadAuthenticator()!!
        assertTrue(authenticator.verify("1234"))
        // Five wrong attempts in a row are enough to lock.
        repeat(5) { assertFalse(authenticator.verify("9999")) }
        // A newly loaded authenticator still refuses the correct PIN, so the lockout is stored and
        // not held by the earlier authenticator object.
        assertFalse(ParentPinStore(context).loadAuthenticator()!!.verify("1234"))
    }

    @Test
    fun recoveryCodeSetsNewPinOnce() {
        val store = ParentConfigurationStore(context)
        // save returns the recovery code that recover expects.
        val code = store.save("1234", settings)
        // A wrong code of the same length is rejected, and the next line shows the old PIN still
        // works after the failure.
        assertEquals("RECOVERY_CODE_INVALID", runCatching { store.recover("0".repeat(32), "5678", settings) }.exceptionOrNull()?.message)
        assertTrue(ParentPinStore(context).loadAuthenticator()!!.verify("1234"))
        // The lowercased code is still accepted, and recover returns a different code for next
        // time.
        val next = store.recover(code.lowercase(), "5678", settings)
        assertNotEquals(code, next)
        // Reusing the consumed code fails.
        assertTrue(runCatching { store.recover(code, "1111", settings) }.isFailure)
        val authenticator = ParentPinStore(context).loadAuthenticator()!!
        assertFalse(authenticator.verify("1234"))
        assertTrue(authenticator.verify("5678"))
    }

    @Test
    fun settingsRoundTripAndRuleVersionFollowsRuleKeys() {
        // Before this test saves anything, loading gives back a value equal to the default.
        assertEquals(settings, ParentSettingsStore(context).loadOrDefault(settings))
        // Nearly every field differs from the baseline, including an unordered week set, a null
        // access duration and an end hour of 0, so equality after reloading shows that each one
        // survives storage.
        val custom = settings.copy(
            grade = 2, subjects = listOf("math", "bulgarian_language_literature"),
            emergencyPhoneNumbers = mapOf("mother" to "+359 88 123"), emergencyContactLabels = mapOf("mother" to "Mamie", "father" to "Jo"),
            interfaceTheme = "pink", term = 2, termFilterEnabled = false, weekFilterEnabled = true, teachingWeeks = setOf(20, 3),
            teachingWeek = 20, requiredCorrectAnswers = 10, goodNightEnabled = true, goodNightStartHour = 22, goodNightEndHour = 0,
            extraTasksPerWrongAnswer = 3, accessDurationMinutes = null, hintsEnabled = false, helperId = "dragon",
            subscriptionPeriod = "annual", avatarId = "avatar_sport_03", curriculumWeekPolicyVersion = 2,
        )
        val store = ParentConfigurationStore(context)
        store.save("1234", custom)
        assertEquals(custom, ParentSettingsStore(context).loadOrDefault(settings))

        val config = AtomicParentConfig(context)
        val changes = listOf<(ParentSettings) -> ParentSettings>(
            { it.copy(hintsEnabled = true) }, { it.copy(curriculumWeekPolicyVersion = 3) },
            { it.copy(teachingWeeks = setOf(3)) }, { it.copy(goodNightStartHour = 23) }, { it.copy(accessDurationMinutes = 15) },
        )
        // Changes build on each other, so each save differs from the previous one in a single
        // field, and every one of those fields must move the rule version.
        var current = custom
        changes.forEach { change ->
            val before = config.ruleVersion()
            current = change(current)
            store.updateSettings(current)
            assertNotEquals(before, config.ruleVersion())
        }
        val before = config.ruleVersion()
        // teachingWeeks is unchanged here, so only helperId differs, and it must not bump the rule
        // version.
        store.updateSettings(current.copy(helperId = "owl", teachingWeeks = setOf(3)))
        assertEquals(before, config.ruleVersion())
    }

    @Test
    fun olderOrUnreadableRecordsFallBackToDefaults() {
        val config = AtomicParentConfig(context)
        // Writes a raw record that skips the store: an encoded PIN, partial JSON with snake_case
        // keys, and an empty third value.
        config.write(ParentPinStore(context).encode("1234"), """{"grade":2,"teaching_week":7}""", "")
        val loaded = ParentSettingsStore(context).loadOrDefault(settings)
        // Fields absent from the older record take their defaults, and such a record turns on
        // legacyCumulativeSelection.
        assertEquals(settings.copy(grade = 2, teachingWeek = 7, legacyCumulativeSelection = true), loaded)
        // Unparseable JSON makes loadOrDefault return the default unchanged.
        config.write(ParentPinStore(context).encode("1234"), "[", "")
        assertEquals(settings, ParentSettingsStore(context).loadOrDefault(settings))
    }
}
