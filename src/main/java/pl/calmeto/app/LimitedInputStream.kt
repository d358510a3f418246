package pl.calmeto.app

import java.io.FilterInputStream
import java.io.InputStream

class LimitedInputStream(input: InputStream) : FilterInputStream(input) {
    var total = 0L
    private fun count(n: Int): Int {
        if (n > 0) total += n
        // Throws IllegalStateException once the running total passes 80 MiB (83,886,080 bytes);
        // end-of-stream -1 is never counted.
        check(total <= 80L * 1024 * 1024) { "Plik przekracza limit 80 MB." }
        return n
    }
    override fun read() = super.read().also { if (it >= 0) count(1) }
    override fun read(b: ByteArray, off: Int, len: Int) = count(`in`.read(b, off, len))
}
