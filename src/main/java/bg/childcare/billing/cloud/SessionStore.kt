/*
 * Contract for persisting a device session; lease storage defaults to doing nothing.
 */
package bg.childcare.billing.cloud

interface SessionStore {
    fun load(): DeviceSession
    fun save(session: DeviceSession)
    fun clear()
    fun loadLease(): SavedLease? = null
    fun saveLease(lease: SavedLease) {}
    fun clearLease() {}
}
