/*
 * Failure carrying a short error code and, optionally, an HTTP status.
 */
package bg.childcare.billing.cloud

class CloudFailure(val code: String, val httpStatus: Int = 0) : Exception(code)
