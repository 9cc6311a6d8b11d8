/*
 * Whenever any grade is picked, re-runs the shared week-control update with the grade spinner, the
 * French-practice flag, the set of selected weeks, the weeks button and the checkbox.
 */
package bg.childcare

import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner

class WeekSpinnerItemSelectedListener(
    private val grade: Spinner,
    private val frenchPracticeWeeks: Boolean,
    private val selectedWeeks: MutableSet<Int>,
    private val teachingWeeks: Button,
    private val weekEnabled: CheckBox
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: android.view.View?,
        pos: Int,
        id: Long
    ) {
        // The chosen position is not passed on. The update reads the grade from the spinner
        // itself, and selectedWeeks is the same mutable set the caller holds.
        MainActivity.showParentSetupScreenUpdateWeekControl(
            grade,
            frenchPracticeWeeks,
            selectedWeeks,
            teachingWeeks,
            weekEnabled
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
