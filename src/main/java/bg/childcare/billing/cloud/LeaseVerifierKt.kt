@file:JvmName("LeaseVerifierKt")

package bg.childcare.billing.cloud

import org.json.JSONObject

fun strictLong(json: JSONObject, name: String): Long {
    val value = json.get(name) as? Number ?: throw CloudFailure("INVALID_RESPONSE")
    val asDouble = value.toDouble()
    if (asDouble.isNaN() || asDouble.isInfinite() || asDouble != value.toLong().toDouble()) {
        throw CloudFailure("INVALID_RESPONSE")
    }
    return value.toLong()
}

@JvmName("strictLongOf")
fun JSONObject.strictLong(name: String): Long = strictLong(this, name)
