package pl.calmeto.app

object VfwFourCc {
    const val VFW = "V_MS/VFW/FOURCC"

    /** FourCCs of MPEG-4 ASP (DivX/Xvid) video carried in VFW tracks. */
    val mpeg4 = setOf(
        "XVID", "DIVX", "DX50", "FMP4", "MP4V", "DIV4",
        "DIV5", "3IV2", "XVIX", "RMP4", "DM4V", "M4S2"
    )

    data class Mpeg4(val initData: ByteArray?)

    /** Identifies whether this VFW track is MPEG-4 ASP and extracts the extradata following the header.
     *  [codecPrivate] is the track's CodecPrivate (40-byte BITMAPINFOHEADER + extradata). */
    fun mpeg4Private(codecId: String?, codecPrivate: ByteArray?): Mpeg4? {
        if (codecId != VFW) return null
        if (codecPrivate == null || codecPrivate.size < 40) return null
        // The FourCC sits at byte offset 16 of the BITMAPINFOHEADER. Uppercasing lets lowercase
        // codes match the set.
        val fourCc = String(codecPrivate, 16, 4, Charsets.ISO_8859_1).uppercase()
        if (fourCc !in mpeg4) return null
        // A CodecPrivate of exactly 40 bytes has no extradata, so initData is null.
        val extra = if (codecPrivate.size > 40) {
            codecPrivate.copyOfRange(40, codecPrivate.size)
        } else null
        return Mpeg4(extra)
    }
}
