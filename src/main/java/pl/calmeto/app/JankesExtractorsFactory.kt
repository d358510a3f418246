/*
 * Wraps Media3's default extractor set, replacing each Matroska extractor with a
 * VfwMatroskaExtractor and leaving the rest unchanged. Both setters update local state and forward
 * to the wrapped factory, so non-Matroska extractors get the same subtitle settings. The
 * replacement reads parser and transcoding only when createExtractors runs, so the setters must be
 * called first to take effect.
 */
package pl.calmeto.app

import android.net.Uri
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

internal class JankesExtractorsFactory : ExtractorsFactory {
    private val defaults = DefaultExtractorsFactory()
    private var parser: SubtitleParser.Factory = DefaultSubtitleParserFactory()
    private var transcoding = true

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): ExtractorsFactory {
        parser = subtitleParserFactory
        // Forwarding keeps the default extractors on the same parser as the Matroska replacement.
        defaults.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }

    @Deprecated("Media3 API")
    override fun experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled: Boolean): ExtractorsFactory {
        transcoding = textTrackTranscodingEnabled
        defaults.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled)
        return this
    }

    /**
     * The flag passed is 0 while transcoding is on, which is the default, and 2 once it has been
     * disabled.
     */
    private fun replace(extractors: Array<Extractor>): Array<Extractor> = extractors
        .map { extractor ->
            if (extractor !is MatroskaExtractor) {
                extractor
            } else {
                // Without transcoding, subtitle samples are emitted raw (Matroska flag 2).
                VfwMatroskaExtractor(
                    parser,
                    if (transcoding) 0 else 2
                )
            }
        }
        .toTypedArray()

    override fun createExtractors(): Array<Extractor> = replace(defaults.createExtractors())

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> = replace(defaults.createExtractors(uri, responseHeaders))
}
