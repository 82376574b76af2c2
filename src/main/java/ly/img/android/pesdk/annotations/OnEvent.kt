package ly.img.android.pesdk.annotations

/**
 * The method is called when the StateHandler dispatches one of the named events.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String)
