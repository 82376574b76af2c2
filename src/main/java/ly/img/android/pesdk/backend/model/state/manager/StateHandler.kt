/*
 * Keeps one lazily made instance per state model class and delivers named events to registered
 * listeners by reflection. Models that implement StateHandlerBindable receive this handler before
 * they are stored, so their events reach the same listeners.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Holds the state models of one editing session and dispatches their events.
 */
class StateHandler {
    private val models = HashMap<Class<*>, Any>()
    private val listeners = CopyOnWriteArrayList<Any>()

    /**
     * The one instance of [type], made on first request.
     */
    @Synchronized
    fun <T : Any> getStateModel(type: Class<T>): T = type.cast(models.getOrPut(type) {
        // The type needs a no-argument constructor; if construction throws, the exception
        // propagates and nothing is stored.
        type.getDeclaredConstructor().newInstance().also { if (it is StateHandlerBindable) it.stateHandler = this }
    })

    fun registerSettingsEventListener(listener: Any) = listeners.add(listener)

    /**
     * Calls each listener method, inherited ones included, whose [OnEvent] names [event].
     */
    fun dispatchEvent(event: String) {
        for (listener in listeners) {
            var type: Class<*>? = listener.javaClass
            while (type != null) {
                for (method in type.declaredMethods) {
                    // Matched methods run on the caller's thread with no arguments; an exception
                    // they throw surfaces from invoke wrapped in InvocationTargetException.
                    if (method.getAnnotation(OnEvent::class.java)?.value?.contains(event) == true) {
                        method.isAccessible = true
                        method.invoke(listener)
                    }
                }
                type = type.superclass
            }
        }
    }
}
