package ly.img.android.pesdk.kotlin_extension

/**
 * The larger of [value] and [min].
 */
fun butMin(value: Long, min: Long) = maxOf(value, min)
