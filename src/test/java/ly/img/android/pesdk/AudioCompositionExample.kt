/*
 * Reads a composition described by system properties buffer by buffer, as a player does, and
 * prints the peaks of each buffer. The properties give the parts, the overlay file with its start
 * and level, the trim, a seek time, and an optional index of a part to remove one second after the
 * seek.
 */
package ly.img.android.pesdk

import java.io.File
import kotlin.math.abs
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.model.AudioTrackAsset
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays a composition of WAVE files as a player does, printing each 0.1 s buffer's peaks (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AudioCompositionExample {
    /**
     * Converts seconds given as a decimal string to nanoseconds, so "1.5" gives 1_500_000_000; a
     * missing value gives 0.
     */
    private fun nanos(seconds: String?) = ((seconds ?: "0").toDouble() * 1e9).toLong()

    /**
     * Converts an index at 44100 Hz to nanoseconds, so 4410 gives 100 ms.
     */
    private fun timeOf(index: Long) = index * 1_000_000_000L / 44100

    @Test
    fun play() {
        val parts = System.getProperty("parts") ?: return println("usage: -Dparts=file:trimStart:trimEnd,... (see README)")
        val stateHandler = StateHandler()
        val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        // Each entry needs three colon-separated fields, or the destructuring throws.
        for ((file, trimStart, trimEnd) in parts.split(",").map { it.split(":") }) {
            composition.addVideo(CompositionPart(AudioSource(File(file)), nanos(trimStart), nanos(trimEnd)))
        }
        stateHandler.getStateModel(AudioOverlaySettings::class.java).apply {
            audioOverlay = System.getProperty("overlay")?.let { AudioTrackAsset(AudioSource(File(it))) }
            startInNanoseconds = nanos(System.getProperty("start"))
            audioLevel = System.getProperty("level")?.toFloat() ?: 0f
        }
        stateHandler.getStateModel(TrimSettings::class.java).startTimeInNanoseconds = nanos(System.getProperty("trim"))
        val audio = AudioCompositionPCMData(stateHandler)

        val seek = nanos(System.getProperty("seek"))
        var remove = System.getProperty("remove")?.toInt()
        audio.seek(seek)
        var index = PCMAudioData.nanoTimeToSampleIndex(seek, 44100)
        // Runs until the end of the last part; with no parts, nothing plays.
        while (timeOf(index) < (composition.videos.lastOrNull()?.globalEndInNano ?: 0)) {
            // 8820 samples are 4410 stereo frames, which is 0.1 s at 44100 Hz.
            val buffer = ShortArray(8820)
            // Asks decoding to reach the time at the end of this buffer before the buffer is read.
            audio.fillBuffer(index, timeOf(index + 4410), 44100)
            val next = audio.readData(buffer, index, 44100, 2)
            fun peak(channel: Int) = (channel until buffer.size step 2).maxOf { abs(buffer[it].toInt()) }
            println("%6.2f s %6d %6d".format(index / 44100.0, peak(0), peak(1)))
            index = next
            // Removes a part only once, at the first buffer boundary at least one second after the
            // seek; the later parts then move earlier.
            if (remove != null && timeOf(index) >= seek + 1_000_000_000L) {
                composition.removeVideo(composition.videos[remove])
                remove = null
            }
        }
        audio.release()
    }
}
