/*
 * Trims a logo bitmap to the bounding box of its visibly opaque pixels as a Coil transformation.
 */
package pl.calmeto.app

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.max
import kotlin.math.min

/** Crops fully transparent margins from channel logos. */
class ChannelLogoTrim: Transformation {
    /**
     * Coil uses this string to key cached transformed results.
     */
    override val cacheKey = "channel-logo-alpha-trim-v1"
    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val pixels = IntArray(input.width * input.height)
        input.getPixels(pixels, 0, input.width, 0, 0, input.width, input.height)
        var left = input.width; var top = input.height; var right = -1; var bottom = -1
        // Alpha is the top byte; values of 16 or less count as empty.
        for (y in 0 until input.height) for (x in 0 until input.width) if (pixels[y * input.width + x] ushr 24 > 16) {
            left = min(left, x); right = max(right, x); top = min(top, y); bottom = max(bottom, y)
        }
        // With no visible pixel, right stays -1; that case and a full-size box return the input
        // unchanged.
        return if (right < left || bottom < top || (left == 0 && top == 0 && right == input.width - 1 && bottom == input.height - 1)) input
        else Bitmap.createBitmap(input, left, top, right - left + 1, bottom - top + 1)
    }
}
