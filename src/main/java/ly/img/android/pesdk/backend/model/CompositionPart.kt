/*
 * Places a trimmed span of a source on the composition's timeline.
 */
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource

/**
 * One video of the composition, playing the span from [trimStartInNano] to [trimEndInNano] of its
 * source. Parts are compared by identity.
 */
class CompositionPart(val audioSource: AudioSource, val trimStartInNano: Long, val trimEndInNano: Long) {
    /**
     * Where the part starts in the composition; set by VideoCompositionSettings.
     */
    var globalStartInNano = 0L
        internal set

    /**
     * For example, a trim from 250 ms to 1 s that starts at 0 ends at 750 ms, and composition time
     * 100 ms maps to source time 350 ms.
     */
    val globalEndInNano: Long
        get() = globalStartInNano + (trimEndInNano - trimStartInNano)

    /**
     * Maps a time of the composition to the time in the part's source.
     */
    fun getInternalPresentationTimeInNano(globalTime: Long) = globalTime - globalStartInNano + trimStartInNano
}
