/*
 * Robolectric test of the Device Owner trial controls that addDeviceOwnerProbeControls adds to a
 * form. It adds them to a bare LinearLayout, finds the checkboxes and buttons by child order, and
 * checks the toasts, the lock task state and the lock task package list as confirmations and
 * device owner status change.
 */
package bg.childcare.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import bg.childcare.MainActivity
import bg.childcare.addDeviceOwnerProbeControls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerProbeTest {
    @Test
    fun probeStartsLockTaskOnlyWithFourConfirmationsAsDeviceOwnerAndReleases() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val form = LinearLayout(activity)
        activity.addDeviceOwnerProbeControls(form)
        val views = (0 until form.childCount).map(form::getChildAt)
        val boxes = views.filterIsInstance<CheckBox>()
        // CheckBox is a subclass of Button, so it has to be excluded; the first remaining button
        // is start and the second is release.
        val (start, release) = views.filter { it is Button && it !is CheckBox }
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(activity, ChildcareDeviceAdminReceiver::class.java)
        // Sets a default dialer so the test can check that it joins the lock task package list.
        shadowOf(activity.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.android.dialer")

        // Leaves the first of the four boxes unchecked, so start must refuse.
        boxes.drop(1).forEach { it.isChecked = true }
        start.performClick()
        assertEquals("Coche les quatre confirmations pour lancer l’essai.", ShadowToast.getTextOfLatestToast())
        boxes[0].isChecked = true
        start.performClick()
        // With all four boxes checked but no device owner, the trial is refused and lock task does
        // not start.
        assertEquals("L’application n’est pas Device Owner : essai impossible.", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(activity).isLockTask)

        shadowOf(dpm).setDeviceOwner(admin)
        start.performClick()
        assertTrue(shadowOf(activity).isLockTask)
        // The allowed packages are this app followed by the default dialer, in that order.
        assertEquals(listOf(activity.packageName, "com.android.dialer"), dpm.getLockTaskPackages(admin).toList())
        release.performClick()
        assertFalse(shadowOf(activity).isLockTask)
        // Release clears the package list as well as leaving lock task.
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
        assertEquals("Essai Device Owner arrêté.", ShadowToast.getTextOfLatestToast())
    }
}
