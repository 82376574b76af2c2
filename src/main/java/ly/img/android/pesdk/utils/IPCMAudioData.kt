/*
 * Lets any audio be pulled as PCM in the caller's rate and channel layout, starting from any frame
 * index.
 */
package ly.img.android.pesdk.utils

/**
 * Audio read as 16-bit PCM at any sample rate and channel count.
 */
interface IPCMAudioData {
    /**
     * Fills [buffer] from [startIndex], an index at [destinationSampleRate]; returns the index after it.
     */
    fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long

    fun release()
}
