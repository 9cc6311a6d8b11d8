package bg.childcare.core

/**
 * The parent's choices, stored as one JSON object by ParentSettingsStore. The defaults pass
 * ParentSettingsValidator.
 */
data class ParentSettings(
    val grade: Int,
    val subjects: List<String>,
    val accessMode: String,
    val accessOnCorrectAnswer: String,
    val maxWrongAttempts: Int,
    val emergencyContacts: List<String>,
    val emergencyPhoneNumbers: Map<String, String> = emptyMap(),
    val emergencyContactLabels: Map<String, String> = mapOf("mother" to "Maman", "father" to "Papa"),
    val interfaceTheme: String = "blue",
    val term: Int = 1,
    val termFilterEnabled: Boolean = true,
    val weekFilterEnabled: Boolean = false,
    val teachingWeeks: Set<Int> = emptySet(),
    val teachingWeek: Int = 1,
    val requiredCorrectAnswers: Int = 5,
    val goodNightEnabled: Boolean = false,
    val goodNightStartHour: Int = 21,
    val goodNightEndHour: Int = 23,
    val extraTasksPerWrongAnswer: Int = 0,
    val accessDurationMinutes: Int? = 30,
    val hintsEnabled: Boolean = true,
    val helperId: String = "owl",
    val subscriptionPeriod: String = "monthly",
    val avatarId: String = "avatar_fairytale_01",
    val legacyCumulativeSelection: Boolean = false,
    val curriculumWeekPolicyVersion: Int = 1,
)

/** The settings the app starts from while the parent has saved none, as the setup screen offers them. */
internal val defaultParentSettings = ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"))
