/*
 * Lists half-star rating steps and formats ratings for display.
 */
package com.example.reuse.model

/** Halbsterne von 0,5 bis 10. */
object RatingStars {
    /**
     * Yields 20 values, 0.5 through 10.0.
     */
    val all: List<Double> = generateSequence(0.5) { it + 0.5 }
        .takeWhile { it <= 10.0 }
        .toList()

    fun display(value: Double): String {
        // Whole values drop decimals, e.g. 3.0 gives "3"; 3.5 uses "%.1f", whose separator follows
        // the default locale.
        return if (value == kotlin.math.floor(value)) {
            value.toInt().toString()
        } else {
            "%.1f".format(value)
        }
    }
}
