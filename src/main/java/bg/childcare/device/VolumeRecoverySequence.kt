/*
 * Detects three short volume-up clicks followed by one short volume-down click, all from one
 * device and begun within five seconds of the first press. Every key event goes through onKey,
 * which returns true only on the release that completes the gesture. Other keys, cancelled or
 * repeated events, overlapping presses and holds of 700 ms or more restart it.
 */
package bg.childcare.device

import android.view.KeyEvent

class VolumeRecoverySequence {
    private var step = 0
    private var startedAt = 0L
    private var sequenceDevice: Int? = null
    private var held: Int? = null
    private var pressedAt = 0L

    fun reset() {
        step = 0
        startedAt = 0
        sequenceDevice = null
        held = null
    }

    fun onKey(
        action: Int,
        key: Int,
        repeat: Int,
        time: Long,
        device: Int = 0,
        canceled: Boolean = false
    ): Boolean {
        // The range spans exactly the two adjacent volume key codes, volume up then volume down.
        val isVolumeKey = key in KeyEvent.KEYCODE_VOLUME_UP..KeyEvent.KEYCODE_VOLUME_DOWN
        if (!isVolumeKey || canceled || repeat != 0) {
            reset()
            return false
        }
        // Expiry is checked before the event is judged, so a fresh press can start over; a release
        // arriving past the window has lost its held key and is rejected below.
        if (
            step > 0 &&
            (time < startedAt || time - startedAt > SEQUENCE_WINDOW_MS || sequenceDevice != device)
        ) reset()

        if (action == KeyEvent.ACTION_DOWN) {
            if (held != null) {
                reset()
                return false
            }
            held = key
            pressedAt = time
            return false
        }
        if (action != KeyEvent.ACTION_UP || held != key || time < pressedAt || time - pressedAt >= SINGLE_CLICK_MAX_MS) {
            reset()
            return false
        }
        held = null
        val expected = if (step < 3) KeyEvent.KEYCODE_VOLUME_UP else KeyEvent.KEYCODE_VOLUME_DOWN
        if (key != expected) {
            reset()
            // A volume up arriving at step 3 is not discarded but starts a new sequence at step 1,
            // timed from its own press.
            if (key == KeyEvent.KEYCODE_VOLUME_UP) {
                step = 1
                startedAt = pressedAt
                sequenceDevice = device
            }
            return false
        }
        if (step == 0) {
            startedAt = pressedAt
            sequenceDevice = device
        }
        // For example, ups released at 0, 1000 and 2000 ms bring step to 3, and a down click at
        // 3000 ms makes it 4 and returns true.
        if (++step == 4) {
            reset()
            return true
        }
        return false
    }

    companion object {
        private const val SEQUENCE_WINDOW_MS = 5L * 1000L
        private const val SINGLE_CLICK_MAX_MS = 700L
    }
}
