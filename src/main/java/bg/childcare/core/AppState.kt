/*
 * Names the distinct states the app can be in.
 */
package bg.childcare.core

enum class AppState { NORMAL, LOCKED, TASK, FEEDBACK, GRANTED, PARENT_UNLOCK, EMERGENCY, SAFE_FALLBACK }
