package bg.childcare.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings are one JSON object with snake_case keys, kept in AtomicParentConfig's settings.
 */
class ParentSettingsStore(private val context: Context) {
    fun encode(settings: ParentSettings): String = JSONObject()
        .put("grade", settings.grade)
        .put("subjects", JSONArray(settings.subjects))
        .put("access_mode", settings.accessMode)
        .put("access_on_correct_answer", settings.accessOnCorrectAnswer)
        .put("max_wrong_attempts", settings.maxWrongAttempts)
        .put("emergency_contacts", JSONArray(settings.emergencyContacts))
        .put("emergency_phone_numbers", JSONObject(settings.emergencyPhoneNumbers))
        .put("emergency_contact_labels", JSONObject(settings.emergencyContactLabels))
        .put("interface_theme", settings.interfaceTheme)
        .put("term", settings.term)
        .put("term_filter_enabled", settings.termFilterEnabled)
        .put("week_filter_enabled", settings.weekFilterEnabled)
        .put("teaching_weeks", JSONArray(settings.teachingWeeks.sorted()))
        .put("teaching_week", settings.teachingWeek)
        .put("required_correct_answers", settings.requiredCorrectAnswers)
        .put("good_night_enabled", settings.goodNightEnabled)
        .put("good_night_start_hour", settings.goodNightStartHour)
        .put("good_night_end_hour", settings.goodNightEndHour)
        .put("extra_tasks_per_wrong_answer", settings.extraTasksPerWrongAnswer)
        .put("access_duration_minutes", settings.accessDurationMinutes ?: JSONObject.NULL)
        .put("hints_enabled", settings.hintsEnabled)
        .put("helper_id", settings.helperId)
        .put("subscription_period", settings.subscriptionPeriod)
        .put("avatar_id", settings.avatarId)
        .put("legacy_cumulative_selection", settings.legacyCumulativeSelection)
        .put("curriculum_week_policy_version", settings.curriculumWeekPolicyVersion)
        .toString()

    /**
     * Reads the saved settings, or those of the older shared preferences when nothing is saved.
     * A missing key takes the default's value; an unreadable record gives the default.
     */
    fun loadOrDefault(default: ParentSettings): ParentSettings = runCatching {
        val config = AtomicParentConfig(context)
        val stored = if (config.exists()) config.read("settings")
        else context.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE).getString("settings", null)
        stored?.let { decode(JSONObject(it), default) }
    }.getOrNull() ?: default

    private fun decode(json: JSONObject, default: ParentSettings): ParentSettings {
        fun strings(key: String, fallback: List<String>) =
            json.optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: fallback
        fun map(key: String, fallback: Map<String, String>) =
            json.optJSONObject(key)?.let { obj -> obj.keys().asSequence().associateWith { obj.getString(it) } } ?: fallback
        return ParentSettings(
            grade = json.optInt("grade", default.grade),
            subjects = strings("subjects", default.subjects),
            accessMode = json.optString("access_mode", default.accessMode),
            accessOnCorrectAnswer = json.optString("access_on_correct_answer", default.accessOnCorrectAnswer),
            maxWrongAttempts = json.optInt("max_wrong_attempts", default.maxWrongAttempts),
            emergencyContacts = strings("emergency_contacts", default.emergencyContacts),
            emergencyPhoneNumbers = map("emergency_phone_numbers", default.emergencyPhoneNumbers),
            emergencyContactLabels = map("emergency_contact_labels", default.emergencyContactLabels),
            interfaceTheme = json.optString("interface_theme", default.interfaceTheme),
            term = json.optInt("term", default.term),
            termFilterEnabled = json.optBoolean("term_filter_enabled", default.termFilterEnabled),
            weekFilterEnabled = json.optBoolean("week_filter_enabled", default.weekFilterEnabled),
            teachingWeeks = json.optJSONArray("teaching_weeks")
                ?.let { array -> List(array.length()) { array.getInt(it) }.toSet() } ?: default.teachingWeeks,
            teachingWeek = json.optInt("teaching_week", default.teachingWeek),
            requiredCorrectAnswers = json.optInt("required_correct_answers", default.requiredCorrectAnswers),
            goodNightEnabled = json.optBoolean("good_night_enabled", default.goodNightEnabled),
            goodNightStartHour = json.optInt("good_night_start_hour", default.goodNightStartHour),
            goodNightEndHour = json.optInt("good_night_end_hour", default.goodNightEndHour),
            extraTasksPerWrongAnswer = json.optInt("extra_tasks_per_wrong_answer", default.extraTasksPerWrongAnswer),
            // JSON null means no time limit; only an absent key takes the default.
            accessDurationMinutes = if (!json.has("access_duration_minutes")) default.accessDurationMinutes
            else if (json.isNull("access_duration_minutes")) null
            else json.getInt("access_duration_minutes"),
            hintsEnabled = json.optBoolean("hints_enabled", default.hintsEnabled),
            helperId = json.optString("helper_id", default.helperId),
            subscriptionPeriod = json.optString("subscription_period", default.subscriptionPeriod),
            avatarId = json.optString("avatar_id", default.avatarId),
            // Records from before week sets keep the cumulative selection up to their teaching week.
            legacyCumulativeSelection = json.optBoolean("legacy_cumulative_selection", !json.has("teaching_weeks")),
            curriculumWeekPolicyVersion = json.optInt("curriculum_week_policy_version", default.curriculumWeekPolicyVersion),
        )
    }
}
