/*
 * Keeps one value until the condition of a use rejects it or release drops it; orCreate then
 * builds and stores a replacement.
 */
package ly.img.android.pesdk.utils

/**
 * Keeps one value for as long as it meets the condition that each use asks of it:
 * `useIf { condition }.orCreate { create }`.
 */
class ConditionalCache<T : Any> {
    private var value: T? = null

    fun useIf(condition: (T) -> Boolean) = apply { value = value?.takeIf(condition) }

    fun orCreate(create: () -> T): T = value ?: create().also { value = it }

    fun release() {
        value = null
    }
}
