/*
 * Clamps a Long into the range from min to max; a min above max throws IllegalArgumentException.
 */
package ly.img.android.pesdk.utils

fun Long.clamp(min: Long, max: Long) = coerceIn(min, max)
