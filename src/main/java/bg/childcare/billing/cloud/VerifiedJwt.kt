/*
 * Holds a JWT's claims object together with its expiry value.
 */
package bg.childcare.billing.cloud

import org.json.JSONObject

data class VerifiedJwt(
    val claims: JSONObject,
    val expires: Long,
)
