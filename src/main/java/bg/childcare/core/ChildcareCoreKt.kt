@file:JvmName("ChildcareCoreKt")

package bg.childcare.core

/**
 * Options are sorted, so their display order does not depend on how the question stores them.
 */
fun Question.visibleExercise(): Pair<String, List<String>> = prompt.trim() to options.sorted()
