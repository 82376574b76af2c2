/*
 * Checks the composition reader against tiny generated mono WAVE files whose samples equal their
 * frame index plus an offset, so each sample read shows which frame was played. JUnit makes a new
 * instance for each test, so each test gets its own StateHandler, settings and reader.
 */
package ly.img.android.pesdk.backend.decoder.sound

import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.AudioTrackAsset
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AudioCompositionPCMDataTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val stateHandler = StateHandler()
    private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
    private val overlaySettings = stateHandler.getStateModel(AudioOverlaySettings::class.java)
    private val audio = AudioCompositionPCMData(stateHandler)

    /**
     * A mono WAVE file whose samples count up from [first].
     */
    private fun source(name: String, first: Int = 0, count: Int = 8000, rate: Int = 8000): AudioSource {
        // Writes a 44-byte header: RIFF, a 16-byte fmt chunk for 16-bit mono PCM at the given
        // rate, then the data chunk.
        val wave = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
        wave.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
                .putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(count * 2)
        repeat(count) { wave.putShort((first + it).toShort()) }
        return AudioSource(folder.newFile(name).apply { writeBytes(wave.array()) })
    }

    private fun read(index: Long) = ShortArray(2).also { audio.readData(it, index, 8000, 1) }

    /**
     * Counts the entries logged under the tag audio that end with a space and the title.
     */
    private fun created(title: String) = ShadowLog.getLogsForTag("audio").count { it.msg.endsWith(" $title") }

    @Test
    fun readDataTakesTheNearestFrameForEachChannelAndSilenceAfterTheEnd() {
        val pcm = PCMAudioData(source("ramp.wav", count = 100, rate = 16000))
        val buffer = ShortArray(8)
        // Index 10 at 8000 Hz maps to frame 20 of the 16000 Hz ramp; the mono channel fills both
        // outputs, and four frames return 14.
        assertEquals(14L, pcm.readData(buffer, 10, 8000, 2))
        assertArrayEquals(shortArrayOf(20, 20, 22, 22, 24, 24, 26, 26), buffer)
        pcm.readData(buffer, 49, 8000, 2)
        // Index 49 maps to frame 98; the next frames lie past the 100-frame file and stay silent.
        assertArrayEquals(shortArrayOf(98, 98, 0, 0, 0, 0, 0, 0), buffer)
    }

    @Test
    fun aFileThatIsNo16BitPcmWaveIsRefusedByName() {
        // The bytes from offset 8 are not a WAVE tag, so no chunk is walked and the fmt check
        // fails.
        val text = folder.newFile("notes.txt").apply { writeText("RIFF, but no WAVE") }
        val error = assertThrows(IllegalArgumentException::class.java) { AudioSource(text) }
        assertEquals("notes.txt is not a 16-bit PCM WAVE file", error.message)
    }

    @Test
    fun seekAndFillBufferHoldTheSpanThatIsPlayed() {
        val part = CompositionPart(source("part.wav"), 250_000_000, 1_000_000_000)
        composition.addVideo(part)
        audio.seek(100_000_000)
        audio.fillBuffer(800, 500_000_000, 8000)
        part.audioSource.file.delete()
        // Index 3000 is 375 ms, which maps to source time 625 ms, frame 5000; with the file
        // deleted, that sample can only come from the frames fillBuffer decoded.
        assertArrayEquals(shortArrayOf(5000, 5001), read(3000))
    }

    @Test
    fun partsPlayInOrderAndRemovingOneRebuildsTheRest() {
        val first = CompositionPart(source("first.wav"), 100_000_000, 500_000_000)
        composition.addVideo(first)
        composition.addVideo(CompositionPart(source("second.wav", 10000), 200_000_000, 600_000_000))
        // The first part plays from 0 to 400 ms: 12.5 ms maps to 112.5 ms, which is frame 900.
        assertArrayEquals(shortArrayOf(900, 901), read(100))
        // The second part starts at 400 ms: 412.5 ms maps to 212.5 ms, which is frame 1700, plus
        // the offset of 10000.
        assertArrayEquals(shortArrayOf(11700, 11701), read(3300))
        composition.removeVideo(first)
        // With the first part removed, the second starts at 0, so index 0 reads its trim start,
        // frame 1600.
        assertArrayEquals(shortArrayOf(11600, 11601), read(0))
        assertEquals(2, created("second"))
    }

    @Test
    fun theLevelBalancesPartsAndOverlayAndReleaseRebuilds() {
        composition.addVideo(CompositionPart(source("part.wav", 1000, 1), 0, 1_000_000_000))
        overlaySettings.audioOverlay = AudioTrackAsset(source("overlay.wav", 600, 1))
        // The part sample is 1000 and the overlay sample 600: scales of 1 and 0.5 give 1300,
        // scales of 0 and 1 give 600, and at -2 the overlay is left out.
        for ((level, sample) in listOf(0f to 1600, -0.5f to 1300, 1f to 600, -2f to 1000)) {
            overlaySettings.audioLevel = level
            assertEquals("level $level", sample, read(0)[0].toInt())
        }
        audio.release()
        overlaySettings.audioLevel = 0f
        assertEquals(1600, read(0)[0].toInt())
        assertEquals(2, created("part"))
    }

    @Test
    fun theOverlayIsReadFromItsStartLessTheTrimAndFollowsItsAsset() {
        overlaySettings.audioOverlay = AudioTrackAsset(source("overlay.wav"))
        overlaySettings.startInNanoseconds = 500_000_000
        stateHandler.getStateModel(TrimSettings::class.java).startTimeInNanoseconds = 200_000_000
        // With no parts at level 0, index 100 is 12.5 ms; adding the 500 ms start and taking off
        // the 200 ms trim gives 312.5 ms, which is frame 2500.
        assertArrayEquals(shortArrayOf(2500, 2501), read(100))
        overlaySettings.audioLevel = 1f
        // At level 1 the trim is not taken off: 512.5 ms gives frame 4100.
        assertArrayEquals(shortArrayOf(4100, 4101), read(100))
        overlaySettings.audioOverlay = AudioTrackAsset(source("other.wav", 10000))
        // The new asset is read with nothing else changed: the same frame 4100, offset by 10000.
        assertArrayEquals(shortArrayOf(14100, 14101), read(100))
    }
}
