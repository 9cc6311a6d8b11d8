/*
 * Contract for an installation key that publishes its public key, signs string messages and can be
 * forgotten.
 */
package bg.childcare.billing.cloud

interface InstallationSigner {
    fun publicKey(): String
    fun sign(message: String): String
    fun forget()
}
