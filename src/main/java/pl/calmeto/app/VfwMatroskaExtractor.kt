package pl.calmeto.app

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
class VfwMatroskaExtractor(
    parser: SubtitleParser.Factory,
    flags: Int
) : MatroskaExtractor(parser, flags) {

    /** Rewrites VFW tracks holding MPEG-4 ASP into native MPEG-4 ASP tracks before the track is finalized. */
    override fun endMasterElement(id: Int) {
        if (id == TRACK_ENTRY) {
            var track: MatroskaExtractor.Track? = null
            try {
                // A lookup failure is swallowed, and the element then ends with the track
                // unchanged.
                track = getCurrentTrack(id)
            } catch (_: Throwable) {
            }
            if (track != null) {
                val mpeg4 = VfwFourCc.mpeg4Private(track.codecId, track.codecPrivate)
                if (mpeg4 != null) {
                    val initData = mpeg4.initData
                    track.codecId = MPEG4_ASP
                    // Only the extradata is kept, and the 40-byte header is dropped.
                    if (initData != null) track.codecPrivate = initData
                    // The field is declared non-null, so clearing it goes through reflection
                    else track.javaClass.getField("codecPrivate").set(track, null)
                }
            }
        }
        // Runs after the rewrite so that finalization sees the MPEG-4 ASP codec id and data.
        super.endMasterElement(id)
    }

    private companion object {
        /**
         * Matroska TrackEntry element ID.
         */
        const val TRACK_ENTRY = 0xAE
        const val MPEG4_ASP = "V_MPEG4/ISO/ASP"
    }
}
