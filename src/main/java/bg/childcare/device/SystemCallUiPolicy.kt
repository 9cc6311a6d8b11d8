/*
 * Accepts an in-call UI service only when all of its flags hold and it requires
 * BIND_INCALL_SERVICE; a blank package name rejects it.
 */
package bg.childcare.device

object SystemCallUiPolicy {
    fun accepts(
        packageName: String?,
        permission: String?,
        ui: Boolean,
        enabled: Boolean,
        exported: Boolean,
        systemApp: Boolean,
        trustedSignature: Boolean,
    ): Boolean =
        !packageName.isNullOrBlank() &&
            permission == "android.permission.BIND_INCALL_SERVICE" &&
            ui && enabled && exported && systemApp && trustedSignature
}
