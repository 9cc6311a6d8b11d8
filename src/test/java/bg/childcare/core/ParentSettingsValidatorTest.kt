/*
 * Maps variants of valid settings to the message ParentSettingsValidator.validate throws, where
 * null means accepted, and checks them all in one loop without Robolectric.
 */
package bg.childcare.core

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Phone numbers may contain spaces, brackets and dashes but "12" is too short, "112" is refused as
 * a contact key, and a label fails if it is empty, 25 characters long or missing for father, while
 * accented and hyphenated labels pass. Week 33 is invalid, and week 25 fails for the default term
 * but passes with term = 2.
 */
class ParentSettingsValidatorTest {
    private val valid = ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"))

    /**
     * Returns the message of the thrown exception, or null when validation passes.
     */
    private fun message(settings: ParentSettings) =
        runCatching { ParentSettingsValidator.validate(settings) }.exceptionOrNull()?.message

    @Test
    fun setupFormRulesGiveTheirMessages() {
        // Night windows: 21 to 1 across midnight passes, while equal hours, 20 to 23 and 21 to 22
        // are rejected.
        val night = ParentSettingsValidator.INVALID_NIGHT_SCHEDULE
        // The assertion message is settings.toString(), so a failing case identifies itself.
        mapOf(
            valid to null,
            valid.copy(goodNightEnabled = true, goodNightStartHour = 21, goodNightEndHour = 1) to null,
            valid.copy(goodNightStartHour = 23, goodNightEndHour = 23) to night,
            valid.copy(goodNightStartHour = 20, goodNightEndHour = 23) to night,
            valid.copy(goodNightStartHour = 21, goodNightEndHour = 22) to night,
            valid.copy(emergencyPhoneNumbers = mapOf("mother" to "+33 (6) 12-34")) to null,
            valid.copy(emergencyPhoneNumbers = mapOf("mother" to "12")) to "INVALID_PHONE_NUMBER",
            valid.copy(emergencyPhoneNumbers = mapOf("112" to "112")) to "INVALID_EMERGENCY_CONTACT",
            valid.copy(emergencyContactLabels = mapOf("mother" to "Maman", "father" to "")) to "INVALID_CONTACT_LABEL",
            valid.copy(emergencyContactLabels = mapOf("mother" to "Maman", "father" to "P".repeat(25))) to "INVALID_CONTACT_LABEL",
            valid.copy(emergencyContactLabels = mapOf("mother" to "Maman")) to "INVALID_CONTACT_LABEL",
            valid.copy(emergencyContactLabels = mapOf("mother" to "Élodie-Anne", "father" to "Papa")) to null,
            valid.copy(termFilterEnabled = false) to ParentSettingsValidator.CHOOSE_SCHEDULE,
            valid.copy(weekFilterEnabled = true, teachingWeeks = setOf(33)) to ParentSettingsValidator.CHOOSE_VALID_WEEK,
            valid.copy(weekFilterEnabled = true, teachingWeeks = setOf(25)) to ParentSettingsValidator.WEEK_OUTSIDE_TERM,
            valid.copy(weekFilterEnabled = true, teachingWeeks = setOf(25), term = 2) to null,
        ).forEach { (settings, expected) -> assertEquals(settings.toString(), expected, message(settings)) }
    }
}
