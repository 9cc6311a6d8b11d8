/*
 * Holds the properties of one speech voice, including network need and installed data.
 */
package bg.childcare.core

data class SpeechVoiceOption(
    val name: String, val language: String, val requiresNetworkConnection: Boolean,
    val quality: Int, val hasInstalledData: Boolean
)
