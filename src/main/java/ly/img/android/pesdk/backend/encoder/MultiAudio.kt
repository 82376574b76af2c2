/*
 * Mixes two 16-bit sample buffers with a balance between them.
 */
package ly.img.android.pesdk.backend.encoder

object MultiAudio {
    /**
     * Adds [mixBuffer] into [buffer] sample by sample, clipped to the range of a short. [level] is a
     * balance: [buffer] is scaled by min(1, 1 - level) and [mixBuffer] by min(1, 1 + level), so -1
     * leaves [mixBuffer] out, 0 adds both at full volume and toward 1 [buffer] fades out.
     */
    fun mixSample(buffer: ShortArray, mixBuffer: ShortArray, level: Float = 0f) {
        val bufferScale = minOf(1f, 1 - level)
        val mixScale = minOf(1f, 1 + level)
        for (i in buffer.indices) {
            // At level -0.5 the scales are 1 and 0.5, so samples of 1000 and 600 give 1300;
            // mixBuffer must be at least as long as buffer.
            val sample = (buffer[i] * bufferScale + mixBuffer[i] * mixScale).toInt()
            buffer[i] = sample.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
