/*
 * Purchase states; entitlement and verification checks accept only PURCHASED.
 */
package bg.childcare.billing

internal enum class PurchaseState {
    PENDING,
    PURCHASED,
    CANCELLED,
    UNKNOWN,
}
