/*
 * Holds the ordered steps of a hint, from one to three.
 */
package bg.childcare.core

data class HintPlan(val steps: List<String>) {
    init {
        require(steps.isNotEmpty() && steps.size <= 3) { "A hint plan needs one to three steps" }
    }
}
