/*
 * Holds the composition's trim start as a state model.
 */
package ly.img.android.pesdk.backend.model.state

class TrimSettings {
    /**
     * Where the trimmed composition starts.
     */
    var startTimeInNanoseconds = 0L
}
