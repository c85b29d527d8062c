/*
 * Immutable holder of three values; being a data class, it supplies equality, copy and
 * destructuring.
 */
package tuple

data class Triad<out A, out B, out C>(val first: A, val second: B, val third: C)
