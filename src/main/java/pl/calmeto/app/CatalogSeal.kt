package pl.calmeto.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.Writer
import java.io.BufferedInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The `gz1:` catalogue file format: a GZIP stream, encrypted and Base64 encoded
 * behind a four-byte magic. Owns only the framing — what is being sealed is the
 * caller's business.
 */
class CatalogSeal(
    private val encrypt: ByteArray.() -> ByteArray,
    private val decrypt: ByteArray.() -> ByteArray,
) {
    companion object {
        /** Everything [write] emits before the encrypted payload: `gz1:`. */
        private val openingMarker = "gz1:".toByteArray(Charsets.UTF_8)
    }

    /** [body]'s text as a GZIP stream. */
    fun gzip(body: Writer.() -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the chain, which writes the GZIP trailer before the bytes are taken below.
        GZIPOutputStream(bytes, 64 * 1024).writer(Charsets.UTF_8).buffered(64 * 1024).use(body)
        return bytes.toByteArray()
    }

    /** Encrypts a [gzip] result onto [out]. */
    fun seal(out: OutputStream, compressed: ByteArray) {
        val cipher = compressed.encrypt()
        // The marker is written unencrypted, ahead of the payload.
        out.write(openingMarker)
        // 48 KB is a multiple of three, so the encoded chunks join into one Base64 text
        // without padding in between.
        val coder = Base64.getEncoder()
        val chunk = 48 * 1024
        var at = 0
        while (at < cipher.size) {
            val end = minOf(cipher.size, at + chunk)
            out.write(coder.encode(cipher.copyOfRange(at, end)))
            at = end
        }
    }

    /**
     * Compresses, encrypts and Base64-encodes [body]'s text onto [out] in `gz1:` form.
     */
    fun write(out: OutputStream, body: (Writer) -> Unit) = seal(out, gzip(body))

    /** Encrypts [bytes]. */
    fun wrap(bytes: ByteArray): ByteArray = bytes.encrypt()

    /** Decrypts [bytes]. */
    fun unwrap(bytes: ByteArray): ByteArray = bytes.decrypt()

    /** Decompresses a [gzip] result as text onto [out]. */
    fun copy(compressed: ByteArray, out: Writer) {
        GZIPInputStream(compressed.inputStream()).reader(Charsets.UTF_8).use { it.copyTo(out, 16 * 1024) }
    }

    /**
     * Recognises the `gz1:` marker, decrypts and decompresses, then hands [block] a
     * [Reader] over the catalogue JSON.
     */
    fun <T> open(input: InputStream, block: (Reader) -> T): T {
        // mark and reset need a BufferedInputStream, so an existing one is reused.
        val stream = input as? BufferedInputStream ?: BufferedInputStream(input, 64 * 1024)
        // The read limit covers just the marker, which is all that may need rewinding.
        stream.mark(openingMarker.size)
        val probe = ByteArray(openingMarker.size)
        var seen = 0
        // read may return fewer bytes than asked, so this loops until the marker length is reached
        // or the stream ends.
        while (seen < probe.size) {
            val read = stream.read(probe, seen, probe.size - seen)
            if (read < 0) break
            seen += read
        }
        val packed = seen == probe.size && probe.contentEquals(openingMarker)
        // Without the marker, the probed bytes belong to the Base64 text, so the stream rewinds.
        if (!packed) stream.reset()
        // The MIME decoder skips line breaks and other non-alphabet characters. The whole payload
        // is decrypted in memory.
        val plain = Base64.getMimeDecoder().wrap(stream).readBytes().decrypt()
        // Only input that starts with the marker is treated as GZIP; anything else is read as
        // plain decrypted text.
        val source = if (packed) GZIPInputStream(plain.inputStream(), 64 * 1024) else plain.inputStream()
        // The reader is closed when block returns, so block must finish reading before it returns.
        return source.reader(Charsets.UTF_8).use(block)
    }

    /** @see open */
    fun <T> open(file: File, block: (Reader) -> T): T = file.inputStream().use { open(it, block) }
}
