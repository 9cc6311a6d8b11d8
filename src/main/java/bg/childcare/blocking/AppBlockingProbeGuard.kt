package bg.childcare.blocking

import android.content.Context
import bg.childcare.device.ProvisionedDeviceAccessController

/** The accessibility lock stands aside while the Device Owner probe is in charge. */
object AppBlockingProbeGuard {
    fun allows(context: Context): Boolean = !ProvisionedDeviceAccessController(context).isDeviceOwner
}
