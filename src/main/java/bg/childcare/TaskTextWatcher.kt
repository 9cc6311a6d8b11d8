/*
 * Hides the empty-answer message once the user types non-blank text. Any other message in the same
 * view is left untouched.
 */
package bg.childcare

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class TaskTextWatcher(
    private val taskMessage: TextView,
    private val emptyMessage: String
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Съобщението за празен отговор е нужно само преди първото писане.
        if (s?.isNotBlank() == true && taskMessage.text.contentEquals(emptyMessage)) {
            taskMessage.text = null
            taskMessage.visibility = android.view.View.GONE
        }
    }
}
