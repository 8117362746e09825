// Stands in for the device's media decoders, which Robolectric lacks: registers Robolectric's shadow
// codecs for video/avc, which passes each input buffer to the output unchanged, and audio/mp4a-latm,
// which writes one AAC frame's worth of silent 16-bit PCM (1024 samples per channel) for each input
// frame, so ExoPlayer selects the tracks and its real first-frame, progress and recovery paths run. Registered
// by the test setup and the start harness, never by the app; reset() undoes it (registrations
// otherwise outlive a test in the same JVM).
package host

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object HostDecoders {
    private const val BUFFER_BYTES = 200_000

    fun install() {
        add("host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52,
            intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) { input, output -> output.put(input) }
        add("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, CodecProfileLevel.AACObjectLC, 0, null, SilentAacDecoder())
    }

    fun reset() {
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
    }

    private fun add(name: String, mime: String, profile: Int, level: Int, colorFormats: IntArray?, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .apply { colorFormats?.let(::setColorFormats) }
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { this.profile = profile; this.level = level }))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES, codec))
    }

    private class SilentAacDecoder : ShadowMediaCodec.CodecConfig.Codec {
        private var channelCount = 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            input.position(input.limit())
            output.put(ByteArray(1024 * channelCount * 2))
        }
    }
}
