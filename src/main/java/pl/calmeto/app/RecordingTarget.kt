/*
 * Chooses where one recording's files go and opens them for writing. The folder is either
 * recordings/<id> in the app's external Movies directory, falling back to internal storage, or a
 * new subfolder created under a user-picked document tree. The constructor picks the folder,
 * create then makes named file URIs inside it, and output opens a stream that stops writing to the
 * app folder when free space runs low. The companion functions open any such URI and delete a
 * recording folder.
 */
package pl.calmeto.app

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

class RecordingTarget(
    private val context: Context,
    folder: String,
    id: String,
    title: String
) {
    private val directory: File?
    val directoryUri: Uri

    init {
        // Keeps letters, digits, space, dash and underscore: title Mecz: A/B with id abcdef123456
        // gives label Mecz AB-abcdef12, which names only the document-tree folder.
        val name = title.filter { it.isLetterOrDigit() || it in " -_" }
            .trim().take(60).ifBlank { "Nagranie" }
        val label = "$name-${id.take(8)}"
        if (folder == "app") {
            directory = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                ?: context.filesDir, "recordings/$id")
            // mkdirs returns false for a folder that already exists, so isDirectory lets an
            // existing folder be reused.
            if (!(directory.mkdirs() || directory.isDirectory)) {
                error("Nie można utworzyć folderu nagrania.")
            }
            if (directory.usableSpace < 128L * 1024 * 1024) {
                error("Za mało miejsca na nagranie. Zwolnij co najmniej 128 MB.")
            }
            directoryUri = Uri.fromFile(directory)
        } else {
            directory = null
            val tree = Uri.parse(folder)
            require(tree.scheme == "content") { "Wybierz ponownie folder nagrań." }
            val parent = DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)
            )
            directoryUri = DocumentsContract.createDocument(
                context.contentResolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, label
            ) ?: throw IOException("Nie można utworzyć folderu nagrania. Wybierz go ponownie.")
        }
    }

    fun create(name: String, mime: String): Uri {
        // Names are limited to letters, digits, underscore, dot and dash with no .., so they
        // cannot leave the folder; app-folder files are created only when opened.
        require(name.matches(Regex("[A-Za-z0-9_.-]{1,100}")) && ".." !in name)
        directory?.let { return Uri.fromFile(File(it, name)) }
        return DocumentsContract.createDocument(
            context.contentResolver,
            directoryUri,
            mime,
            name
        ) ?: throw IOException("Nie można zapisać pliku. Sprawdź miejsce i dostęp do USB.")
    }

    fun output(uri: Uri): OutputStream {
        val output = open(context, uri)
        return object : FilterOutputStream(output) {
            private var checkAt = 0L
            override fun write(b: ByteArray, off: Int, len: Int) {
                // Free space is checked on the first bulk write and then once per 8 MiB written:
                // with 1 MiB writes, checkAt falls 8, 7 and so on to 0, and the ninth write checks
                // again. Document-tree targets are never checked.
                if (checkAt <= 0) {
                    directory?.let {
                        if (it.usableSpace < 16L * 1024 * 1024) throw IOException("NO_SPACE")
                    }
                    checkAt = 8L * 1024 * 1024
                }
                out.write(b, off, len)
                checkAt -= len
            }

            // Single-byte writes skip the space counter.
            override fun write(b: Int) = out.write(b)
        }
    }

    companion object {
        fun open(context: Context, uri: Uri): OutputStream = if (uri.scheme == "file") {
            FileOutputStream(requireNotNull(uri.path))
        } else {
            context.contentResolver.openOutputStream(uri, "w")
                ?: throw IOException("Nie można otworzyć pliku do zapisu.")
        }

        @Throws(IOException::class)
        fun deleteDirectory(context: Context, value: String) {
            val uri = Uri.parse(value)
            if (uri.scheme == "content") {
                check(DocumentsContract.deleteDocument(context.contentResolver, uri)) {
                    "Nie można usunąć folderu nagrania."
                }
            } else {
                check(uri.scheme == "file") { "Nieprawidłowy folder nagrania." }
                // Canonical paths resolve links and .. segments, so the parent test limits
                // deletion to direct children of the same recordings root the constructor uses.
                val target = File(requireNotNull(uri.path)).canonicalFile
                val root = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    ?: context.filesDir, "recordings").canonicalFile
                require(target.parentFile == root) { "Nieprawidłowy folder nagrania." }
                check(target.deleteRecursively()) { "Nie można usunąć folderu nagrania." }
            }
        }
    }
}
