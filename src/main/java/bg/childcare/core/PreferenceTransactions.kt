package bg.childcare.core

import android.content.SharedPreferences

/**
 * Applies [action] to a new editor and commits it synchronously, returning the commit result.
 */
fun SharedPreferences.commitEdit(action: SharedPreferences.Editor.() -> Unit): Boolean {
    val editor = edit()
    editor.action()
    // commit blocks until written; false means the write failed.
    return editor.commit()
}
