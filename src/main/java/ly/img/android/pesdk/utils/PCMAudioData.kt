/*
 * Serves a source's PCM at any rate and channel count from a growing in-memory run of decoded
 * frames, and reads the file for frames outside that run. seek restarts the run at a given time,
 * fillBuffer extends it, readData picks from it, and release empties it but keeps its start, so
 * decoding resumes there. All four methods are synchronized on the instance.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource

/**
 * The PCM of [source]: it holds the samples decoded from a start frame on, and reads what it does
 * not hold from the source.
 */
class PCMAudioData(val source: AudioSource, val isForPreview: Boolean = true) : IPCMAudioData {
    private var decodedStart = 0L
    private var decoded = ShortArray(0)
    private var decodedSize = 0
    private val decodedEnd
        get() = decodedStart + decodedSize / source.channelCount

    /**
     * Drops the decoded samples; decoding goes on from [timeInNano].
     */
    @Synchronized
    fun seek(timeInNano: Long) {
        release()
        decodedStart = nanoTimeToSampleIndex(timeInNano, source.sampleRate)
    }

    /**
     * Decodes on until the frame at [minIndex], an index at [sampleRate], is decoded. [startIndex]
     * is not used.
     */
    @Synchronized
    fun fillBuffer(startIndex: Long, minIndex: Long, sampleRate: Int) {
        // The target is converted to source frames, plus one so that the target itself is
        // included; for example, index 4000 at 8000 Hz over a 16000 Hz source ends at 8001, capped
        // at the frame count.
        val end = minOf(minIndex * source.sampleRate / sampleRate + 1, source.frameCount)
        if (end > decodedEnd) {
            val samples = source.readFrames(decodedEnd, (end - decodedEnd).toInt())
            if (decodedSize + samples.size > decoded.size) {
                // Grows the array at least twofold, so repeated small fills stay amortized.
                decoded = decoded.copyOf(maxOf(decoded.size * 2, decodedSize + samples.size))
            }
            samples.copyInto(decoded, decodedSize)
            decodedSize += samples.size
        }
    }

    /**
     * The nearest source frame stands for each destination frame; a destination channel that the
     * source lacks takes the source's last channel.
     */
    @Synchronized
    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val frames = buffer.size / destinationOutputChannelCount
        val channels = source.channelCount
        // Rounds half up to the nearest source frame: reading a 16000 Hz source at 8000 Hz, index
        // 10 maps to frame 20, so four frames from index 10 take frames 20, 22, 24 and 26 and the
        // method returns 14.
        fun sourceFrame(frame: Int) = Math.floorDiv((startIndex + frame) * source.sampleRate * 2 + destinationSampleRate, 2L * destinationSampleRate)
        val from = sourceFrame(0)
        // Lazy, so the file is read only if some frame lies outside the decoded run, and then in
        // one block for the whole span.
        val read by lazy { source.readFrames(from, (sourceFrame(frames - 1) + 1 - from).toInt()) }
        for (frame in 0 until frames) {
            val sourceFrame = sourceFrame(frame)
            for (channel in 0 until destinationOutputChannelCount) {
                val offset = minOf(channel, channels - 1)
                buffer[frame * destinationOutputChannelCount + channel] = if (sourceFrame in decodedStart until decodedEnd) {
                    decoded[((sourceFrame - decodedStart) * channels).toInt() + offset]
                } else {
                    read[((sourceFrame - from) * channels).toInt() + offset]
                }
            }
        }
        return startIndex + frames
    }

    @Synchronized
    override fun release() {
        decoded = ShortArray(0)
        decodedSize = 0
    }

    companion object {
        /**
         * The index of the sample at [timeInNano], rounded down.
         */
        fun nanoTimeToSampleIndex(timeInNano: Long, sampleRate: Int) = Math.floorDiv(timeInNano * sampleRate, 1_000_000_000L)
    }
}
