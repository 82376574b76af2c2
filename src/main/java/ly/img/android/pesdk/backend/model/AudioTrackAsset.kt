/*
 * Wraps the decoded source of an overlay track for AudioOverlaySettings.
 */
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource

class AudioTrackAsset(val audioSource: AudioSource)
