package bg.childcare.core

/** A Bulgarian voice may be used only when it is already installed locally and needs no network. */
object OfflineBulgarianVoicePolicy {
    fun select(voices: Collection<SpeechVoiceOption>): SpeechVoiceOption? =
        voices.filter { permitsSpeech(true, it) }.maxByOrNull { it.quality }

    fun permitsSpeech(initialized: Boolean, currentVoice: SpeechVoiceOption?): Boolean =
        initialized && currentVoice != null && currentVoice.name.isNotBlank() &&
            currentVoice.language.equals("bg", ignoreCase = true) &&
            !currentVoice.requiresNetworkConnection && currentVoice.hasInstalledData
}
