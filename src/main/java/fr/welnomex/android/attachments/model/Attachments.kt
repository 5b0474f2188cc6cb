package fr.welnomex.android.attachments.model

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcelable
import android.util.Log
import java.io.File
import java.security.MessageDigest

class Attachments {

    private val attachments: MutableList<File> = mutableListOf()

    // Reads attachments directory and keeps track of each file, sorted by date
    public fun loadAttachments(context: Context) {
        // Files are appended in ascending modification time, so index 0 is the oldest; calling
        // this twice adds every file again.
        for (file in getAttachmentPath(context).listFiles().sortedBy { it.lastModified() })
            attachments.add(file)
    }

    public val size get() = attachments.size

    /**
     * Decodes from disk on each call; the result is null when the file is not a decodable image.
     */
    public fun getAttachmentBitmap(id: Int): Bitmap? =
            attachments[id].inputStream().use { BitmapFactory.decodeStream(it) }

    public fun getAttachmentFile(id: Int): File =
            attachments[id]

    /**
     * Lazy: each bitmap is decoded only when the sequence reaches it, so not all are held in
     * memory at once.
     */
    public fun getAllAttachments(): Sequence<Bitmap?> =
            (0 until size).asSequence().map { getAttachmentBitmap(it) }

    // Add attachments from a particular intent with any kind of SEND/mime types
    public fun addAttachments(context: Context, intent: Intent): Unit? =
        when (intent.action) {
            // Items that are not Uri instances are dropped rather than failing the whole batch.
            Intent.ACTION_SEND_MULTIPLE -> {
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterIsInstance<Uri>()
                    ?.forEach {
                        addAttachment(
                            context,
                            it
                        )
                    }
            }
            // A single shared stream that is not a Uri is ignored.
            Intent.ACTION_SEND -> {
                (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
                    addAttachment(context,
                        it
                    )
                }
            }
            else -> Unit
        }

    // Returns the SHA256 fingerprint of a specific uri, possibly a huge file, we don't want to store it all into memory
    fun computeFingerprint(context: Context, uri: Uri): ByteArray?{
        val digest = MessageDigest.getInstance("SHA-256")
        // A null stream from the resolver yields no fingerprint, and the caller then skips the
        // copy.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        inputStream.use { input ->
            val buffer = ByteArray(2048)
            var bytesRead = input.read(buffer)
            // read returns -1 at end of stream; zero-length reads are harmless to the digest.
            while (bytesRead >= 0) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        return digest.digest()
    }

    // Convert bytes to a string of hex characters
    public fun ByteArray.toHexString(): String {
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives 64
        // characters.
        return joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    public fun copyUri(context: Context, uri: Uri) {
        // The file is copied from uri to the app internal storage directory, with the name being its SHA256 hash
        val filename = computeFingerprint(context, uri)?.toHexString()?.substring(0, 32)
        if (filename != null) {
            val target = getAttachmentPath(context).resolve(filename)
            // An existing file with this name is treated as the same content and is not rewritten.
            if (!target.exists()) {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }
    }

    public fun addAttachment(context: Context, uri: Uri) {
        val type = context.contentResolver.getType(uri)
        Log.d(javaClass.name, "Adding attachment uri=$uri of type=$type")
        // Only JPEG and PNG are kept; any other or unknown type is silently ignored.
        when (type) {
            "image/jpeg", "image/png" -> {
                // Supported files
                copyUri(context, uri)
            }
        }
    }

    companion object {

        const val ATTACHMENT_DIRECTORY = "attachments"

        // Storage of the attachment (files). They are stored under the app directory "attachments" directory
        // within the apps's private storage.
        private fun getAttachmentPath(context: Context) = context.getDir(ATTACHMENT_DIRECTORY, Context.MODE_PRIVATE)

        /**
         * Returns an instance already populated from the attachment directory.
         */
        public fun make(context: Context) = Attachments().apply { loadAttachments(context) }

    }
}
