package ly.img.android.pesdk.utils

/**
 * Holds one instance made by [build]: [value] builds it on first use, and destroys and builds it
 * anew whenever [needsRebuild] says so of it. A nullable T may build null.
 */
@Suppress("UNCHECKED_CAST")
class SingletonReference<T>(
        private val needsRebuild: (T) -> Boolean,
        private val destroy: (T) -> Unit,
        private val build: () -> T) {
    /**
     * Unbuilt keeps the empty state apart from a built null, so a null built by build counts as
     * built.
     */
    private var instance: Any? = Unbuilt

    val value: T
        @Synchronized get() {
            // needsRebuild is asked on every read, and a rebuild destroys the old instance first.
            if (instance !== Unbuilt && needsRebuild(instance as T)) forceDestroy()
            if (instance === Unbuilt) instance = build()
            return instance as T
        }

    @Synchronized
    fun forceDestroy() {
        if (instance !== Unbuilt) destroy(instance as T)
        instance = Unbuilt
    }

    private object Unbuilt
}
