package ly.img.android.pesdk.backend.decoder.sound

import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.clamp

/**
 * This IPCMAudioData represents the audio composition of the video parts and the overlay track asset.
 *
 * @param stateHandler   The stateHandlers are needed to access the VideoCompositionSettings and the
 *                       AudioOverlaySettings
 * @param isForPreview   Set to true if this instance is for the preview.
 */
open class AudioCompositionPCMData(
        /**
         * The stateHandler are needed to access the VideoCompositionSettings and the AudioOverlaySettings
         */
        override var stateHandler: StateHandler,
        /**
         * Set to true if this instance is for the preview.
         */
        val isForPreview: Boolean = true,
) : IPCMAudioData, StateHandlerBindable {

    /**
     * A states access to the video composition settings
     */
    val videoCompositionSettings: VideoCompositionSettings by lazy {
        // Resolved on first access from the stateHandler present at that moment, then kept.
        stateHandler.getStateModel(VideoCompositionSettings::class.java)
    }
    /**
     * A states access to the audio overlay settings
     */
    val audioOverlaySettings: AudioOverlaySettings by lazy {
        stateHandler.getStateModel(AudioOverlaySettings::class.java)
    }

    /**
     * A states access to the trim settings
     */
    val trimSettings: TrimSettings by lazy {
        stateHandler.getStateModel(TrimSettings::class.java)
    }

    /**
     * Keyed by composition part and guarded by cachesLock. Each part gets one PCMAudioData.
     */
    private val pcmCaches = HashMap<Any, PCMAudioData>()
    /**
     * A fair lock grants access in arrival order.
     */
    private val cachesLock = ReentrantLock(true)

    /**
     * The AudioTrackAsset overlay if exist
     */
    val audioOverlay
        get() = audioOverlaySettings.audioOverlay

    /**
     * The first lambda reports a change of overlay asset, the second releases a replaced instance,
     * and the third builds a new one. It builds nothing while no overlay is set.
     */
    private val audioOverlayPcm: SingletonReference<PCMAudioData?> =
            SingletonReference({ current ->
                /**
                 * Check if the asset has changed
                 */
                current?.source != audioOverlay?.audioSource
            }, {
                // release the data on destroy
                it?.release()
            }, {
                /**
                 * create a new instance of [PCMAudioData] if build is needed
                 */
                audioOverlay?.audioSource?.let { PCMAudioData(it, isForPreview) }
            })


    private fun indexShiftOf(part: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(part.globalStartInNano, sampleRate)
    }

    private fun firstIndex(part: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(part.trimStartInNano, sampleRate)
    }

    private fun lastIndex(part: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(part.trimEndInNano, sampleRate)
    }

    /**
     * The PCM is created at most once per part until clearUnusedPcmCache empties the map. After
     * that it is rebuilt on next use.
     */
    private fun getPcm(part: CompositionPart): PCMAudioData {
        cachesLock.withLock {
            return pcmCaches.getOrPut(part) {
                Log.i("audio", "create PCM fetch this " + part.audioSource.fetchMetadata().title)
                PCMAudioData(part.audioSource)
            }
        }
    }

    /**
     * clear pcmCache on VIDEO_REMOVED event
     */
    @OnEvent("VideoCompositionSettings.VIDEO_REMOVED")
    protected fun clearUnusedPcmCache() {
        cachesLock.withLock {
            // All entries are released and dropped, not only those of removed parts, so the
            // remaining parts rebuild their PCM lazily.
            pcmCaches.values.forEach { it.release() }
            pcmCaches.clear()
        }
    }

    /**
     * Seeks the audio composition to the pointed time. In nanoseconds
     */
    open fun seek(startTimeInNano: Long) {
        // The read lock holds the part list steady for the whole loop. The finally block releases
        // it even when a PCM call throws.
        videoCompositionSettings.acquirePartListReadLock()
        try {
            for (part in videoCompositionSettings.videos) {
                // Only parts that end at or after the seek time are seeked. Earlier parts keep
                // their position.
                if (startTimeInNano <= part.globalEndInNano) {
                    val pcm = getPcm(part)
                    val embeddedStart = part.getInternalPresentationTimeInNano(startTimeInNano)

                    pcm.seek(embeddedStart.clamp(part.trimStartInNano, part.trimEndInNano))
                }
            }

            // The overlay is seeked relative to its own start. A seek time before that start is
            // raised to 0.
            audioOverlayPcm.value?.seek(butMin(startTimeInNano - audioOverlaySettings.startInNanoseconds, 0))
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }
    }

    /**
     * Fills each composition part pcm - specifically the pcms and as well the audioOverlay.
     */
    open fun fillBuffer(startIndex: Long, minIndex: Long, destinationSampleRate: Int) {
        videoCompositionSettings.acquirePartListReadLock()
        try {
            val parts = videoCompositionSettings.videos
            // minIndex is a time in nanoseconds and only becomes a sample index here, while
            // startIndex is passed on to each PCM unchanged.
            val targetIndex = PCMAudioData.nanoTimeToSampleIndex(minIndex, destinationSampleRate)

            for (part in parts) {
                val partStart = firstIndex(part, destinationSampleRate)
                val partEnd = lastIndex(part, destinationSampleRate)
                val partShift = indexShiftOf(part, destinationSampleRate)

                // Maps the global target index into the part's own source: subtract where the part
                // starts in the composition, add its trim start.
                val trimedTargetIndex = targetIndex - partShift + partStart

                if (trimedTargetIndex < partEnd) {
                    // A part that has not begun yet is asked to fill from its trim start, so its
                    // first samples are ready when playback reaches it.
                    val targetIndexInRange = butMin(trimedTargetIndex, partStart)
                    getPcm(part).fillBuffer(startIndex, targetIndexInRange, destinationSampleRate)
                }
            }

            val audioOverlayStart = PCMAudioData.nanoTimeToSampleIndex(
                    audioOverlaySettings.startInNanoseconds,
                    destinationSampleRate
            )
            // Same floor at 0: before the overlay starts it fills from its beginning.
            audioOverlayPcm.value?.fillBuffer(startIndex, butMin(targetIndex - audioOverlayStart, 0), destinationSampleRate)
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }
    }

    // cache or create a new ShortArray
    private val mixBufferCache = ConditionalCache<ShortArray>()

    init {
        stateHandler.registerSettingsEventListener(this)
    }

    /**
     * Reads the correct audio data from the composition parts and the audio overlay.
     * It will also mix both correctly.
     *
     * @see fillBuffer
     *
     * @param buffer The buffer where the audio data should be placed.
     * @param startIndex The start index in the global audioComposition.
     * @param destinationSampleRate The sample rate the audio data is requested for.
     * @param destinationOutputChannelCount The channel count the audio data is requested for.
     * @return The next data index to read the next buffer, if no other gaps should be added.
     */
    override fun readData(
            buffer: ShortArray,
            startIndex: Long,
            destinationSampleRate: Int,
            destinationOutputChannelCount: Int): Long {

        val level = audioOverlaySettings.audioLevel
        val trimStartInNanoseconds = trimSettings.startTimeInNanoseconds

        videoCompositionSettings.acquirePartListReadLock()
        try {
            // A level of 1 or more plays only the overlay, written straight into buffer with no
            // part audio. Below 1 the parts are mixed and the overlay may be added.
            if (level < 1) {
                /** Mix the audio */
                val mixBuffer = mixBufferCache.useIf { it.size == buffer.size }.orCreate {
                    ShortArray(buffer.size)
                }

                // Mix parts into the buffer
                for (part in videoCompositionSettings.videos) {
                    val partIndex = firstIndex(part, destinationSampleRate)
                    val endIndex = lastIndex(part, destinationSampleRate)
                    val shiftIndex = indexShiftOf(part, destinationSampleRate)

                    // Global index to source index. Example: startIndex 1000, shiftIndex 400,
                    // partIndex 50 gives 650; the part is read only while 50 <= 650 <= endIndex.
                    val correctIndexOfPart = startIndex - shiftIndex + partIndex

                    if (partIndex <= correctIndexOfPart && correctIndexOfPart <= endIndex) {
                        getPcm(part).readData(
                                mixBuffer,
                                correctIndexOfPart,
                                destinationSampleRate,
                                destinationOutputChannelCount)

                        MultiAudio.mixSample(buffer, mixBuffer)
                    }
                }

                // Below -1 the overlay is left out completely, so only the parts are heard.
                if (level >= -1) {
                    // Mix audioOverlay into the buffer
                    audioOverlayPcm.value?.let {
                        val trimedStartInNanoseconds = audioOverlaySettings.startInNanoseconds - trimStartInNanoseconds
                        val correctIndexOfAudioTrack =
                                PCMAudioData.nanoTimeToSampleIndex(trimedStartInNanoseconds, destinationSampleRate)

                        it.readData(mixBuffer, startIndex + correctIndexOfAudioTrack, destinationSampleRate, destinationOutputChannelCount)
                        MultiAudio.mixSample(buffer, mixBuffer, level)
                    }
                }
            } else {
                // Write just the audioOverlay into the buffer
                audioOverlayPcm.value?.let {
                    val correctIndexOfAudioTrack = PCMAudioData.nanoTimeToSampleIndex(audioOverlaySettings.startInNanoseconds, destinationSampleRate)
                    it.readData(buffer, startIndex + correctIndexOfAudioTrack, destinationSampleRate, destinationOutputChannelCount)
                }
            }
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }


        /** return offset for the next call of readData() */
        return startIndex + buffer.size / destinationOutputChannelCount
    }

    override fun release() {
        mixBufferCache.release()
        audioOverlayPcm.forceDestroy()
        pcmCaches.entries.forEach { entry ->
            entry.value.release()
        }
        pcmCaches.clear()
    }
}
