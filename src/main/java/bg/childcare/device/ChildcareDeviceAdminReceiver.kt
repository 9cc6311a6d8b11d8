/*
 * Device admin receiver with no overrides; its component names the admin in policy calls.
 */
package bg.childcare.device

import android.app.admin.DeviceAdminReceiver

class ChildcareDeviceAdminReceiver : DeviceAdminReceiver()
