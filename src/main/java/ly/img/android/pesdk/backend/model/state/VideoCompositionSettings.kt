/*
 * Keeps the composition's parts in order and lays them end to end: each add or remove runs under
 * the write lock and then recomputes every part's global start from zero. Readers hold the read
 * lock around videos. A removal dispatches VIDEO_REMOVED through the bound StateHandler after the
 * lock is released.
 */
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

class VideoCompositionSettings : StateHandlerBindable {
    override lateinit var stateHandler: StateHandler
    private val partListLock = ReentrantReadWriteLock(true)
    private val parts = ArrayList<CompositionPart>()

    /**
     * The parts in playing order, each starting where the one before ends; read them under the
     * part list read lock.
     */
    val videos: List<CompositionPart>
        get() = parts

    fun acquirePartListReadLock() = partListLock.readLock().lock()

    fun releasePartListReadLock() = partListLock.readLock().unlock()

    fun addVideo(part: CompositionPart) = changeParts { parts += part }

    fun removeVideo(part: CompositionPart) {
        changeParts { parts -= part }
        stateHandler.dispatchEvent("VideoCompositionSettings.VIDEO_REMOVED")
    }

    /**
     * For example, trims of 100–500 ms and 200–600 ms get starts of 0 and 400 ms.
     */
    private fun changeParts(change: () -> Unit) = partListLock.write {
        change()
        var start = 0L
        for (part in parts) {
            part.globalStartInNano = start
            start = part.globalEndInNano
        }
    }
}
