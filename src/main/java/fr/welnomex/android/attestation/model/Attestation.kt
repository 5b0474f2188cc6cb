package fr.welnomex.android.attestation.model

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import fr.welnomex.android.templates.OriginalAttestationTemplate
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Represents an attestation
 *
 * This class contains the logic that generates documents (PNG, PDF) from the original
 * attestation official template.
 *
 * The PDF file is 2 pages:
 * - the original form is displayed on page 1
 * - a large QR code is displayed in page 2
 *
 * @property context Android context
 * @property attestationData object that contains personal data
 * @property directory directory containing data.json and generated files for official attestation
 *
 */
class Attestation(
    val context: Context,
    val attestationData: AttestationData,
    private val directory: File
) {

    /** Template for the official attestation */
    val template = attestationData.attestationKind.template

    /**
     * Generate a QR-code that can be displayed
     *
     * @param size width and height of the QR-code to generate
     * @return image with generated QR-code
     */
    fun generateQRCode(size: Pair<Int, Int>): Bitmap {
        // The encoder scales the code to the requested width and height, so the bitmap below can
        // map one matrix cell to one pixel.
        val bitMatrix = MultiFormatWriter().encode(
            attestationData.attestationKind.template.getQRText(attestationData),
            BarcodeFormat.QR_CODE,
            size.first,
            size.second
        )
        val bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
        val row = IntArray(size.first)
        for (y in 0 until size.second) {
            for (x in 0 until size.first) {
                // Each set module becomes a black pixel and each clear module a white one. The row
                // buffer is reused, so each y pushes exactly one full row of width size.first.
                row[x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
            }
            bitmap.setPixels(row, 0, size.first, 0, y, size.first, 1)
        }
        return bitmap
    }

    /**
     * Add form fields to a [canvas]
     */
    private fun drawForm(canvas: Canvas) {
        // inScaled = false keeps the template at its native pixel size, so the field coordinates
        // in the template match the image without density scaling.
        val options = BitmapFactory.Options().apply { inScaled = false }
        val bitmap = BitmapFactory.decodeResource(context.resources, template.resource, options)
        // The template image is drawn 1:1 over the page, from pageSize[0] x pageSize[1] to the
        // same rectangle.
        val srcRect = Rect(0, 0, template.pageSize[0], template.pageSize[1])
        val destRect = Rect(0, 0, template.pageSize[0], template.pageSize[1])
        canvas.drawBitmap(bitmap, srcRect, destRect, paint)
        mapOf(
            template.firstName to attestationData.personalData.firstName,
            template.lastName to attestationData.personalData.lastName,
            template.completeName to "${attestationData.personalData.firstName} ${attestationData.personalData.lastName}",
            template.birthDate to attestationData.personalData.birthDate,
            template.birthPlace to attestationData.personalData.birthPlace,
            template.completeBirth to "${attestationData.personalData.birthDate} à ${attestationData.personalData.birthPlace}",
            template.street to attestationData.personalData.street,
            template.town to "${attestationData.personalData.town?.zip} ${attestationData.personalData.town?.name}",
            template.completeAddress to "${attestationData.personalData.street} ${attestationData.personalData.town?.zip} ${attestationData.personalData.town?.name}",
            template.destinationTown to "${attestationData.circumstances.destination?.name} (${attestationData.circumstances.destination?.zip})",
            template.destinationDepartment to attestationData.circumstances.destination?.zip?.substring(
                0..1
            ).toString(),
            template.date to attestationData.circumstances.day,
            template.dayOfMonth to attestationData.circumstances.day.substring(0..1),
            template.month to attestationData.circumstances.day.substring(3..4),
            template.hour to attestationData.circumstances.hour,
            template.minute to attestationData.circumstances.minute,
            template.hourMinute to "${attestationData.circumstances.hour}:${attestationData.circumstances.minute}",
            template.place to attestationData.personalData.town?.name
        ).forEach { (texts, value) ->
            if (value != null) {
                // Each field holds a flat array of regions, four ints per region (x, y, max width,
                // max height). The same value is drawn once in every region, and trailing ints
                // short of a full four are ignored.
                for (i in 0 until texts.size / 4) {
                    drawText(
                        canvas,
                        value,
                        texts.sliceArray(i * 4 until (i + 1) * 4)
                    )
                }
            }
        }
        // draw all reasons
        for (region in attestationData.circumstances.reasons.mapNotNull { template.reason[it] }) {
            // Reasons use the same four-int region layout as the text fields. Each selected reason
            // gets an "x" mark with a larger starting font size of 50.
            for (i in 0 until region.size / 4) {
                drawText(
                    canvas,
                    "x",
                    region.sliceArray(i * 4 until (i + 1) * 4),
                    50
                )
            }
        }

        // draw small QR code
        val qrcode = generateQRCode(template.qr[2] to template.qr[3])
        drawBitmap(canvas, qrcode, template.qr)

        // An empty region array means this template has no such field.
        if (template.creationDateLabel.isNotEmpty()) {
            drawText(canvas, "Date de création:", template.creationDateLabel, 20)
        }
        if (template.creationDate.isNotEmpty()) {
            drawText(
                canvas,
                "${attestationData.circumstances.day} à ${attestationData.circumstances.hourMinute}",
                template.creationDate,
                20
            )
        }
    }

    /**
     * Add large QR code to a [canvas]
     */
    private fun drawLargeQRCode(canvas: Canvas) {
        val qrcode = generateQRCode(template.qr2[2] to template.qr2[3])
        drawBitmap(canvas, qrcode, template.qr2)
    }

    /**
     * Generate the PDF document: a PDF document is a list of pages. Each page is generated with
     * a function that draws what should be displayed (text, QR-codes, etc.)
     */
    private fun generatePDFAttestation() {
        val pdfDocument = PdfDocument()
        // The list order sets the page numbers: the form is page 1 and the large QR code is page
        // 2.
        val steps = listOf(this::drawForm, this::drawLargeQRCode)

        steps.forEachIndexed { i, step ->
            val pageInfo = PdfDocument.PageInfo.Builder(
                template.pageSize[0],
                template.pageSize[1],
                i + 1
            ).create()
            val page = pdfDocument.startPage(pageInfo)
            step.invoke(page.canvas)
            pdfDocument.finishPage(page)
        }

        val file = directory.resolve(PDF_FILENAME)
        FileOutputStream(file).use { stream ->
            try { pdfDocument.writeTo(stream) } finally { pdfDocument.close() }
        }
    }

    /**
     * Generate the PNG image: it displays the first page of the PDF
     */
    private fun generatePNGAttestation() {
        val bitmap = Bitmap.createBitmap(
            template.pageSize[0],
            template.pageSize[1],
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        this.drawForm(canvas)

        val file = directory.resolve(ATTESTATION_PNG_FILENAME)
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
        }

        // save a separate QR-code to be displayed in a larger format
        val qrcodeSize = 300
        val qrcode = generateQRCode(qrcodeSize to qrcodeSize)
        val qrcodeFile = directory.resolve(QRCODE_PNG_FILENAME)
        FileOutputStream(qrcodeFile).use { stream ->
            qrcode.compress(Bitmap.CompressFormat.PNG, 0, stream)
        }
    }

    /**
     * Generate the PDF and PNG files. Remove all previous attestations.
     */
    fun generateAttestation() {
        // The PNG and PDF are written before old attestations are pruned, so the newest directory
        // is the one kept.
        generatePNGAttestation()
        generatePDFAttestation()
        removeOldAttestations(context)
    }

    /**
     * Load the generated PNG attestation
     *
     * @return A bitmap with the generated PNG attestation
     */
    fun loadAttestationBitmap(): Bitmap {
        val pngFile = directory.resolve(ATTESTATION_PNG_FILENAME)
        FileInputStream(pngFile).use { stream ->
            return BitmapFactory.decodeStream(stream)
        }
    }

    /**
     * Load the generated PNG QR code
     *
     * @return A bitmap with the generated PNG QR code
     */
    fun loadQRCodeBitmap(context: Context): Bitmap {
        val file = directory.resolve(QRCODE_PNG_FILENAME)
        FileInputStream(file).use { stream ->
            return BitmapFactory.decodeStream(stream)
        }
    }

    /**
     * Start actions towards the generated PDF attestation
     *
     * @property context Android Context
     * @property action type of action in [Intent.action_view, Intent.action_send, etc.]
     */
    fun launchPDFIntent(context: Context, action: String) {
        val uri = FileProvider.getUriForFile(
            context,
            "fr.welnomex.android.fileprovider",
            directory.resolve(PDF_FILENAME)
        )
        val intent = Intent(action)
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the private file through the
        // FileProvider URI. For ACTION_SEND the URI must also be passed as EXTRA_STREAM.
        intent.setDataAndType(uri, context.contentResolver.getType(uri))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (action == Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Pas d'activité disponible pour cette action",
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copy the generated PDF attestation to URI
     *
     * @property uri target to save the PDF attestation
     */
    fun copyPDFAttestation(uri: Uri) {
        val file = directory.resolve(PDF_FILENAME)
        // openOutputStream may return null. In that case nothing is copied and no error is raised.
        val stream = context.contentResolver.openOutputStream(uri)
        FileInputStream(file).use { input ->
            stream?.use { output -> input.copyTo(output) }
        }
    }

    companion object {
        /* used to store serialized [AttestationData] */
        const val DATA_FILENAME = "data.json"
        const val PDF_FILENAME = "attestation.pdf"
        const val ATTESTATION_PNG_FILENAME = "attestation.png"
        const val QRCODE_PNG_FILENAME = "qrcode.png"

        /* attestations are stored in subdirectories of this directory */
        const val ATTESTATION_DIRECTORY = "attestations"

        const val DEFAULT_FONT_SIZE = 30
        const val MIN_FONT_SIZE = 10

        /**
         * A single shared Paint and Rect are mutated by every draw call. setIdealFontSize must run
         * right before each drawText, because the text size left by the previous call would
         * otherwise carry over.
         */
        private val paint = Paint()
        private val bounds = Rect()

        private fun setIdealFontSize(
            text: String,
            maxWidth: Int,
            maxHeight: Int,
            minSize: Int,
            defaultSize: Int
        ) {
            paint.apply {
                isAntiAlias = true
                textSize = defaultSize.toFloat()
                getTextBounds(text, 0, text.length, bounds)
                // The loop shrinks the text while it is too wide or too tall, one point per pass,
                // and never goes below minSize.
                while ((bounds.width() > maxWidth || bounds.height() > maxHeight) && textSize > minSize) {
                    textSize -= 1f
                    getTextBounds(text, 0, text.length, bounds)
                }
            }
        }

        private fun drawText(
            canvas: Canvas,
            text: String,
            position: IntArray,
            defaultSize: Int = DEFAULT_FONT_SIZE,
            minSize: Int = MIN_FONT_SIZE
        ) {
            setIdealFontSize(text, position[2], position[3], minSize, defaultSize)
            canvas.drawText(
                text,
                (position[0] + OriginalAttestationTemplate.offset[0]).toFloat(),
                (position[1] + OriginalAttestationTemplate.offset[1]).toFloat(),
                paint
            )
        }

        private fun drawBitmap(canvas: Canvas, bitmap: Bitmap, position: IntArray) {
            canvas.drawBitmap(
                bitmap,
                (position[0] + OriginalAttestationTemplate.offset[0]).toFloat(),
                (position[1] + OriginalAttestationTemplate.offset[1]).toFloat(),
                paint
            )
        }


        fun getLatestAttestation(context: Context): Attestation? {
            val directory = context.applicationContext.filesDir.resolve(ATTESTATION_DIRECTORY)
            // The newest attestation is the directory whose name sorts highest, relying on the
            // ISO-8601 naming from create().
            val latest = directory.takeIf(File::exists)?.listFiles()?.maxByOrNull { it.name }

            if (latest != null) {
                val data = latest.resolve(DATA_FILENAME).readText()
                var attestationData: AttestationData?
                try {
                    attestationData = Gson().fromJson(data, AttestationData::class.java)
                } catch (e: Exception) {
                    attestationData = null
                }
                // attestationKind is checked even though Gson fills fields by reflection, so a
                // stored file missing that field would leave it null despite the declared type.
                if (attestationData != null && attestationData.attestationKind != null) {
                    return Attestation(context, attestationData, latest)
                }
            }
            return null
        }

        /**
         * Return an ISO-8601 string that can be used to name directories with natural ordering
         */
        fun getIso8601(timeMillis: Long): String {
            val tz = TimeZone.getTimeZone("UTC")
            // Second resolution in UTC. For example, 0 ms formats as "1970-01-01T00:00:00Z", which
            // sorts lexicographically in time order.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) // Quoted "Z" to indicate UTC, no timezone offset
            df.timeZone = tz
            return df.format(Date(timeMillis))
        }

        /**
         * Returns an new Attestation object that represent a new attestation (generated from [data] and it shall
         * be generated using Attestation.generateAttestation()
         *
         * @return an attestation
         */
        fun create(context: Context, data: AttestationData): Attestation {
            val directory =
                context.applicationContext.filesDir.resolve(ATTESTATION_DIRECTORY).resolve(
                    getIso8601(data.circumstances.date)
                )
            // mkdirs() returns false when the directory already exists. So two attestations with
            // the same date, to the second, fail here instead of overwriting each other.
            if (!directory.mkdirs()) {
                throw IOException("Cannot create directory $directory")
            }
            val json = Gson().toJson(data)
            directory.resolve(DATA_FILENAME).writeText(json)
            return Attestation(context, data, directory)
        }

        fun removeOldAttestations(context: Context) {
            val directory = context.applicationContext.filesDir.resolve(ATTESTATION_DIRECTORY)
            // Keeps only the last entry in name order, which is the newest because directory names
            // are UTC ISO-8601 timestamps that sort chronologically. With zero or one entry
            // nothing is deleted. listFiles() returns null when the directory is missing, so this
            // must run after create() has made it.
            val sorted = directory.listFiles().sortedBy { it.name }
            if (sorted.size > 1) {
                for (file in sorted.subList(0, sorted.size - 1)) {
                    file.deleteRecursively()
                }
            }
        }
    }
}
