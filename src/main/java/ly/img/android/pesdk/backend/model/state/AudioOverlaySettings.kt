/*
 * Holds the overlay track, its start offset and its balance against the composition's parts; a
 * StateHandler makes one instance per session through the no-argument constructor.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.AudioTrackAsset

class AudioOverlaySettings {
    /**
     * The track laid over the parts; null plays the parts alone.
     */
    var audioOverlay: AudioTrackAsset? = null

    /**
     * The time of the overlay track that plays at the composition's start: it is read at the
     * composition's index plus this time, less the trim start while parts are mixed.
     */
    var startInNanoseconds = 0L

    /**
     * The balance of parts and overlay: -1 the parts alone, 0 both at full volume, 1 and above the
     * overlay alone; below -1 the overlay is left out.
     */
    var audioLevel = 0f
}
