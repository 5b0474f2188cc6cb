/*
 * Exercises how attachments are taken in and shown. A test-only content provider serves images and
 * text written to the cache directory. Share intents carrying those URIs go to the main activity
 * or straight to Attachments, and the test then inspects the private attachment directory and the
 * pager. Attachments are expected to be stored under a fingerprint of their bytes, filtered to
 * images, not duplicated, and loaded in order of modification time.
 */
package fr.welnomex.android.attachments

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.viewpager2.widget.ViewPager2
import com.github.chrisbanes.photoview.PhotoView
import fr.welnomex.android.activities.MainActivity
import fr.welnomex.android.attachments.model.Attachments
import fr.welnomex.android.attachments.ui.AttachmentsFragment
import fr.welnomex.android.idle
import fr.welnomex.android.screen
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stored get() = context.getDir(Attachments.ATTACHMENT_DIRECTORY, Context.MODE_PRIVATE)

    /** Another app's files, shared with their types. */
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true
        // The MIME type follows the extension in the URI path, and anything else is reported as
        // text/plain, so a test can offer a file that is not an image.
        override fun getType(uri: Uri) = mapOf("png" to "image/png", "jpg" to "image/jpeg")[uri.path!!.substringAfterLast('.')] ?: "text/plain"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(context!!.cacheDir.resolve(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    init {
        Robolectric.setupContentProvider(SharedFiles::class.java, "other.app")
    }

    private fun shared(name: String, color: Int? = null, text: String = ""): Uri {
        val file = context.cacheDir.resolve(name)
        file.outputStream().use {
            if (color == null) it.write(text.toByteArray())
            else Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.parse("content://other.app/$name")
    }

    /**
     * The declared type is image/png whatever the URI holds; since a text file sent this way is
     * expected to be skipped, this type alone cannot decide what is kept.
     */
    private fun send(uri: Uri) = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)

    private fun MainActivity.pages(): ViewPager2 {
        val screen = screen() as AttachmentsFragment
        val pager = screen.requireView() as ViewPager2
        // Waits until the pager is empty, or until the first page's fragment, tagged f0, shows a
        // PhotoView whose drawable has been set, meaning the image has loaded.
        idle { pager.adapter!!.itemCount == 0 || (screen.childFragmentManager.findFragmentByTag("f0")?.view as? PhotoView)?.drawable != null }
        return pager
    }

    @Test
    fun sharedImagesAreStoredAndShownOnePerPage() {
        val red = shared("red.png", Color.RED)
        val controller = Robolectric.buildActivity(MainActivity::class.java, send(red)).setup()
        assertEquals(1, controller.get().pages().adapter!!.itemCount)

        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(shared("blue.png", Color.BLUE), shared("notes.txt", text = "pas une image"))))
        idle()
        val pager = controller.get().pages()
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(2, stored.list()!!.size)
        val page = (controller.get().screen() as AttachmentsFragment).childFragmentManager.findFragmentByTag("f0")!!.requireView() as PhotoView
        assertEquals(40, page.drawable.intrinsicWidth)

        // Sending the same red image again must not add a page, because identical bytes give the
        // same stored name.
        controller.newIntent(send(red))
        idle()
        assertEquals(2, controller.get().pages().adapter!!.itemCount)
    }

    @Test
    fun attachmentsAreNamedByFingerprintFilteredByTypeAndOrderedByDate() {
        val green = shared("green.png", Color.GREEN)
        val attachments = Attachments()
        attachments.addAttachments(context, send(green))
        attachments.addAttachments(context, send(shared("a.txt", text = "texte")))
        attachments.addAttachment(context, shared("black.png", Color.BLACK))
        // Only black and green are expected to be stored, so the stream extra of an ACTION_VIEW
        // intent is ignored, as is the text file.
        attachments.addAttachments(context, Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_STREAM, shared("white.png", Color.WHITE)))

        val digest = MessageDigest.getInstance("SHA-256").digest(context.cacheDir.resolve("green.png").readBytes())
        // Expected name: the SHA-256 of the file's bytes in lowercase hex, cut to its first 32
        // characters, which is 16 of the 32 bytes.
        val greenName = digest.joinToString("") { "%02x".format(it) }.substring(0, 32)
        val names = stored.list()!!.toSet()
        assertEquals(2, names.size)
        assertTrue(greenName in names)

        // Green gets the later modification time although it was added first, so the order checked
        // below comes from dates and not from the order of adding.
        stored.resolve(greenName).setLastModified(2_000_000_000_000)
        (names - greenName).single().let { stored.resolve(it).setLastModified(1_000_000_000_000) }
        val loaded = Attachments.make(context)
        // Pixel 0,0 identifies each loaded image by its fill colour; the older black image must
        // come first.
        assertEquals(listOf(Color.BLACK, Color.GREEN), (0 until loaded.size).map { loaded.getAttachmentBitmap(it)!!.getPixel(0, 0) })
        assertEquals(greenName, loaded.getAttachmentFile(1).name)
    }
}
