package bg.childcare.device

/** One successful learning window; a null expiry means the grant has no time limit. */
data class AccessGrant(val expiresAtMillis: Long?)
