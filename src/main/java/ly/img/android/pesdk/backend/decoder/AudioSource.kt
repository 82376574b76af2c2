/*
 * Parses the RIFF header of a 16-bit PCM WAVE file once, on construction, and then serves frames
 * from its data chunk. The constructor walks the chunks from byte 12. It keeps the 16-byte fmt
 * body and the offset of the data body, and it stops at the data chunk, so a fmt chunk placed
 * after the data chunk is never seen and the file is refused. Each read opens the file anew and
 * reads at an absolute offset.
 */
package ly.img.android.pesdk.backend.decoder

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The project's decoder for 16-bit PCM WAVE files; other formats need the platform's codecs.
 *
 * @throws IllegalArgumentException if [file] is no 16-bit PCM WAVE file.
 */
class AudioSource(val file: File) {
    val sampleRate: Int
    val channelCount: Int
    val frameCount: Long
    private val dataStart: Long

    init {
        var fmt: ByteBuffer? = null
        var start = -1L
        val riff = read(0, 12)
        // Walks the chunks up to the data chunk; chunks are padded to even sizes.
        var position = if (riff.tag(0) == "RIFF" && riff.tag(8) == "WAVE") 12L else file.length()
        while (start < 0 && position + 8 <= file.length()) {
            val chunk = read(position, 8)
            if (chunk.tag(0) == "fmt ") fmt = read(position + 8, 16)
            if (chunk.tag(0) == "data") start = position + 8
            // Chunk sizes are unsigned 32-bit little-endian values, and an odd size gets one pad
            // byte, so a size of 5 advances the position by 8 + 6 bytes.
            position += 8 + (chunk.getInt(4).toLong() and 0xFFFFFFFFL).let { it + (it and 1) }
        }
        require(fmt != null && fmt.limit() == 16 && fmt.getShort(0).toInt() == 1 && fmt.getShort(2) > 0 &&
                fmt.getShort(14).toInt() == 16 && start >= 0) {
            "${file.name} is not a 16-bit PCM WAVE file"
        }
        channelCount = fmt.getShort(2).toInt()
        sampleRate = fmt.getInt(4)
        dataStart = start
        // Position now marks the end of the data chunk, capped at the file length if the file is
        // truncated; for example, 16000 data bytes from offset 44 in mono give 8000 frames.
        frameCount = (minOf(position, file.length()) - start) / (2 * channelCount)
    }

    class Metadata(val title: String)

    fun fetchMetadata() = Metadata(file.nameWithoutExtension)

    /**
     * Reads [count] frames from [firstFrame] on as interleaved samples; frames outside the file are
     * silent.
     */
    fun readFrames(firstFrame: Long, count: Int): ShortArray {
        val samples = ShortArray(count * channelCount)
        val from = maxOf(firstFrame, 0)
        val to = minOf(firstFrame + count, frameCount)
        if (from < to) {
            val bytes = read(dataStart + from * channelCount * 2, ((to - from) * channelCount * 2).toInt())
            // The samples are copied to where the first in-file frame belongs; any bytes the file
            // lacks leave zeros.
            bytes.asShortBuffer().get(samples, ((from - firstFrame) * channelCount).toInt(), bytes.limit() / 2)
        }
        return samples
    }

    private fun read(position: Long, length: Int): ByteBuffer = FileInputStream(file).channel.use {
        ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).apply { it.read(this, position); flip() }
    }

    private fun ByteBuffer.tag(index: Int) = String(array(), index, 4)
}
