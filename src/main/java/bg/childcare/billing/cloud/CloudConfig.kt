package bg.childcare.billing.cloud

import bg.childcare.BuildConfig
import org.json.JSONObject

/** Where the parent gateway lives and which lease signing keys are pinned (key id to base64). */
class CloudConfig(val baseUrl: String, val trustedKeys: Map<String, String>) {
    val configured: Boolean get() = baseUrl.startsWith("https://") && baseUrl.length > "https://".length

    companion object {
        fun fromBuildConfig(): CloudConfig {
            val keys = JSONObject(BuildConfig.CLOUD_SIGNING_KEYS_JSON)
            return CloudConfig(BuildConfig.CLOUD_BACKEND_URL, keys.keys().asSequence().associateWith { keys.getString(it) })
        }
    }
}
