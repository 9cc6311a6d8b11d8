package bg.childcare.core

/**
 * Checks parental settings and rejects any state that breaks their invariants.
 */
object ParentSettingsValidator {
    const val INVALID_NIGHT_SCHEDULE = "Bonne nuit : choisis 2, 3 ou 4 heures entre 21 h et 1 h."
    const val CHOOSE_SCHEDULE = "Choisis un semestre ou au moins une semaine scolaire pour continuer."
    const val CHOOSE_VALID_WEEK = "Choisis au moins une semaine scolaire valide."
    const val WEEK_OUTSIDE_TERM = "Les semaines choisies ne font pas partie du semestre sélectionné."

    /**
     * Returns the same settings object unchanged when every check passes; each require throws
     * IllegalArgumentException carrying the message of the first failed check, so check order
     * decides which message a caller sees. The french flag only changes the week counts taken from
     * CurriculumWeekPolicy.
     */
    fun validate(settings: ParentSettings, french: Boolean = false): ParentSettings {
        require(settings.grade in 1..6) { "INVALID_GRADE" }
        require(settings.subjects.isNotEmpty() && settings.subjects.all { it in setOf("math", "bulgarian_language_literature") }) { "INVALID_SUBJECTS" }
        require(settings.accessMode == "whole_device") { "INVALID_ACCESS_MODE" }
        require(settings.accessOnCorrectAnswer == "immediate") { "INVALID_ACCESS_RULE" }
        require(settings.maxWrongAttempts == 5) { "INVALID_ATTEMPT_LIMIT" }

        val expectedEmergencyContacts = setOf("mother", "father", "112")
        // The two conditions together make the contact collection hold exactly mother, father and
        // 112, with no extra entries and none missing.
        require(settings.emergencyContacts.all(expectedEmergencyContacts::contains) && settings.emergencyContacts.containsAll(expectedEmergencyContacts)) { "INVALID_EMERGENCY_CONTACT" }
        require(settings.emergencyPhoneNumbers.keys.all { it == "mother" || it == "father" }) { "INVALID_EMERGENCY_CONTACT" }
        require(settings.emergencyPhoneNumbers.keys.all(settings.emergencyContacts::contains)) { "PHONE_FOR_DISABLED_CONTACT" }
        require(settings.emergencyPhoneNumbers.values.all(EmergencyPhoneNumber::isValid)) { "INVALID_PHONE_NUMBER" }
        // Label keys must be exactly mother and father, with no third key and neither missing.
        require(settings.emergencyContactLabels.keys == setOf("mother", "father")) { "INVALID_CONTACT_LABEL" }
        // Each label is 1 to 24 characters made of letters, digits, spaces, dots, apostrophes or
        // hyphens, so "Mama" passes and an empty label fails.
        require(settings.emergencyContactLabels.values.all { Regex("[\\p{L}0-9 .'-]{1,24}").matches(it) }) { "INVALID_CONTACT_LABEL" }

        require(settings.interfaceTheme in setOf("blue", "pink")) { "INVALID_INTERFACE_THEME" }
        require(settings.term in 1..2) { "INVALID_TERM" }
        // At least one filter must make a schedule: the term filter alone is enough, or else the
        // week filter with a non-empty week list.
        require(settings.termFilterEnabled || (settings.weekFilterEnabled && settings.teachingWeeks.isNotEmpty())) { CHOOSE_SCHEDULE }
        if (settings.weekFilterEnabled) {
            // Week numbers are bounded by the grade's year length, so a week past yearWeeks for
            // that grade fails with CHOOSE_VALID_WEEK.
            require(settings.teachingWeeks.isNotEmpty() && settings.teachingWeeks.all { it in 1..CurriculumWeekPolicy.yearWeeks(settings.grade, french) }) { CHOOSE_VALID_WEEK }
            // At least one chosen week has to fall inside the selected term for some subject.
            if (settings.termFilterEnabled) require(settings.subjects.any { subject -> settings.teachingWeeks.any { week -> CurriculumWeekPolicy.range(settings.grade, listOf(subject), settings.term, french).contains(week) } }) { WEEK_OUTSIDE_TERM }
        }
        // This check applies even when neither filter is enabled.
        require(settings.teachingWeek in 1..CurriculumWeekPolicy.yearWeeks(settings.grade, french)) { "INVALID_TEACHING_WEEK" }
        require(settings.requiredCorrectAnswers in setOf(1, 3, 5, 10, 15, 20)) { "INVALID_REQUIRED_CORRECT_ANSWERS" }
        require(GoodNightSchedule(settings.goodNightEnabled, settings.goodNightStartHour, settings.goodNightEndHour).isValid()) { INVALID_NIGHT_SCHEDULE }
        require(settings.extraTasksPerWrongAnswer in setOf(0, 1, 3, 5)) { "INVALID_EXTRA_TASKS" }
        // Null is accepted alongside the three listed minute values.
        require(settings.accessDurationMinutes in setOf(null, 15, 30, 60)) { "INVALID_ACCESS_DURATION" }
        require(settings.helperId in setOf("owl", "pencil", "dragon", "wizard", "witch")) { "INVALID_HELPER" }
        require(settings.subscriptionPeriod in setOf("monthly", "annual")) { "INVALID_SUBSCRIPTION_PERIOD" }
        // For example "avatar_sport_03" passes, while "avatar_sport_05" and "avatar_sport_3" fail.
        require(Regex("avatar_(fairytale|sport|creative|explorer|everyday)_0[1-4]").matches(settings.avatarId)) { "INVALID_AVATAR" }
        return settings
    }
}
