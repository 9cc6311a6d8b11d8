/*
 * Rebuilds the end-hour spinner whenever the start hour changes, and keeps the user's earlier end
 * hour selected if it is still offered.
 */
package bg.childcare

import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import java.util.Locale
import kotlin.jvm.internal.Ref

class NightEndItemSelectedListener(
    private val nightEndChoices: Ref.ObjectRef<List<Int>>,
    private val nightEnd: Spinner,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: android.view.View?,
        pos: Int,
        id: Long
    ) {
        // Read before the list is replaced, so it refers to the hour under the old choices.
        val oldSelectedEndHour = nightEndChoices.element
            .getOrNull(nightEnd.selectedItemPosition)

        // Позиция 0 съответства на 21 ч.
        nightEndChoices.element = MainActivity.showParentSetupScreenEndHours(pos + 21)

        // Each hour becomes a two-digit label, for example 7 becomes "07:00".
        val newEndLabels = nightEndChoices.element.map { endHour ->
            String.format(Locale.ROOT, "%02d:00", endHour)
        }
        nightEnd.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            newEndLabels
        )

        // If the old hour is gone, indexOf returns -1, and coercing it to 0 selects the first
        // choice.
        nightEnd.setSelection(
            nightEndChoices.element.indexOf(oldSelectedEndHour).coerceAtLeast(0)
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
