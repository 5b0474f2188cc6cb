/*
 * Renders an attestation from its data and keeps it on disk, one directory per attestation under
 * the app's files directory, named by the ISO-8601 UTC timestamp of the circumstances date. create
 * writes data.json and returns an instance; generateAttestation then renders the PNG page, a QR
 * PNG and a two-page PDF into that directory, and removes every other attestation directory.
 * getLatestAttestation finds the directory with the greatest name and parses its JSON again. All
 * drawing goes through one Paint and one Rect in the companion, so the font size chosen for one
 * string stays set until the next call changes it.
 */
package fr.welnomex.android.generation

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

import fr.welnomex.android.R
import fr.welnomex.android.model.AttestationData

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Attestation(val context: Context, val attestationData: AttestationData, val directory: File) {
    companion object {
        const val DATA_FILENAME = "data.json"
        const val ATTESTATION_PNG_FILENAME = "attestation.png"
        const val QRCODE_PNG_FILENAME = "qrcode.png"
        const val PDF_FILENAME = "attestation.pdf"
        const val DEFAULT_FONT_SIZE = 30
        const val MIN_FONT_SIZE = 10
        const val ATTESTATION_DIRECTORY = "attestations"

        /**
         * Shared by every instance: setIdealFontSize leaves its result in paint.textSize, and the
         * following drawText and drawBitmap calls use that same paint.
         */
        private val paint = Paint()
        private val bounds = Rect()

        /**
         * Starts from defaultSize and measures the text into bounds; the chosen size is not
         * returned but stays in paint for the caller.
         */
        private fun setIdealFontSize(text: String, width: Int, height: Int,
                                     minSize: Int, defaultSize: Int) {
            paint.isAntiAlias = true
            paint.textSize = defaultSize.toFloat()
            paint.getTextBounds(text, 0, text.count(), bounds)
            // Shrinks one point at a time while the measured text exceeds the width or the height,
            // never going below minSize. With the defaults of 30 and 10 this takes at most 20
            // steps.
            while ((bounds.width() > width || bounds.height() > height) && (paint.textSize > minSize)) {
                paint.textSize--
                paint.getTextBounds(text, 0, text.count(), bounds)
            }
        }

        /**
         * A position is read as x, y, width and height; x and y are shifted by
         * DocumentPositions.offset, and y is the text baseline as Canvas.drawText expects.
         */
        private fun drawText(canvas: Canvas, text: String,
                             position: IntArray, defaultSize: Int = DEFAULT_FONT_SIZE, minSize: Int = MIN_FONT_SIZE) {
            setIdealFontSize(text, position[2], position[3], minSize, defaultSize)
            canvas.drawText(text, (position[0] + DocumentPositions.offset[0]).toFloat(), (position[1] + DocumentPositions.offset[1]).toFloat(), paint)
        }

        /**
         * Only the first two entries are used and the bitmap is drawn unscaled, so the caller must
         * build it at position[2] by position[3].
         */
        private fun drawBitmap(canvas: Canvas, bitmap: Bitmap, position: IntArray) {
            canvas.drawBitmap(bitmap, (position[0] + DocumentPositions.offset[0]).toFloat(), (position[1] + DocumentPositions.offset[1]).toFloat(), paint)
        }

        /**
         * Directory names are fixed-width timestamps, so the greatest name is the latest date,
         * e.g. "2020-11-02T08:15:00Z" is after "2020-11-01T23:59:00Z". Returns null when the
         * folder is missing or the JSON fails to parse; only parsing errors are caught, so a
         * missing data.json throws.
         */
        fun getLatestAttestation(context: Context) : Attestation? {
            var directory: File?
            context.applicationContext.also {
                directory = it.filesDir
                    .resolve(ATTESTATION_DIRECTORY)
                    .run {
                        if (exists())
                            listFiles()
                                .maxBy { it.name }
                        else
                            null
                    }
            }

            directory?.let {
                val data = it.resolve(DATA_FILENAME).readText()
                var attestationData: AttestationData?
                try {
                    attestationData = Gson().fromJson(data, AttestationData::class.java)
                } catch (e: Exception) {
                    attestationData = null
                }
                attestationData?.let {
                    return Attestation(context, it, directory!!)
                }
            }
            return null
        }

        /**
         * Second precision in UTC, e.g. 0 gives "1970-01-01T00:00:00Z"; two dates in the same
         * second map to the same directory name.
         */
        fun getIso8601(millis: Long) : String {
            val tz = TimeZone.getTimeZone("UTC")
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) // Quoted "Z" to indicate UTC, no timezone offset
            df.timeZone = tz
            return df.format(Date(millis))
        }

        /**
         * mkdirs returns false when the directory already exists, so creating a second attestation
         * for the same second throws IOException rather than overwriting.
         */
        fun create(context: Context, data: AttestationData) : Attestation {
            context.applicationContext.also {
                it.filesDir
                    .resolve(ATTESTATION_DIRECTORY)
                    .resolve(getIso8601(data.circumstances.date))
                    .apply {
                        if (!mkdirs())
                            throw IOException("Cannot create directory $this")
                    }
                    .let {
                        val json = Gson().toJson(data)
                        it.resolve(DATA_FILENAME).writeText(json)
                        return Attestation(context, data, it)
                    }
            }
        }

        /**
         * Keeps only the entry with the greatest name: with three timestamp directories it deletes
         * the first two and everything inside them.
         */
        fun removeOldAttestations(context: Context) {
            context.applicationContext.also {
                it.filesDir
                    .resolve(ATTESTATION_DIRECTORY)
                    ?.let {
                        val files = it.listFiles().sortedBy { it.name }
                        if (files.size > 1)
                            files.subList(0, files.size - 1).forEach {
                                it.deleteRecursively()
                            }
                    }
            }
        }
    }

    /**
     * Encodes getQRText into a bit matrix of the requested size and copies it row by row through
     * one reused buffer of width pixels; set modules become black, the rest white.
     */
    fun generateQRCode(size: Pair<Int, Int>) : Bitmap {
        val writer = MultiFormatWriter()
        val matrix = writer.encode(attestationData.getQRText(), BarcodeFormat.QR_CODE,
            size.first, size.second)
        val bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(size.first)
        // Manually copy the pixels
        for (j in 0 until size.second) {
            for (i in 0 until size.first) {
                pixels[i] = if (matrix.get(i, j)) Color.BLACK else Color.WHITE
            }
            bitmap.setPixels(pixels, 0, size.first, 0, j, size.first, 1)
        }
        return bitmap
    }

    fun drawForm(canvas: Canvas) {
        // inScaled is false so the resource keeps its pixel size and lines up with the pageSize
        // coordinates used for every field.
        val form = BitmapFactory.Options()
            .also {
                it.inScaled = false
            }.let {
                BitmapFactory
                    .decodeResource(
                        context.resources,
                        R.raw.certificate, it
                    )
            }
        val pageRect = Rect(0, 0, DocumentPositions.pageSize.first, DocumentPositions.pageSize.second)
        canvas.drawBitmap(form, pageRect, pageRect, paint)

        // Each pair is a text and the box it is fitted into.
        val mapping = listOf(
            Pair("${attestationData.personalData.firstName} ${attestationData.personalData.lastName}",
                DocumentPositions.name),
            Pair( attestationData.personalData.birthDate,
                DocumentPositions.birthDate),
            Pair( attestationData.personalData.birthPlace,
                DocumentPositions.birthPlace),
            Pair("${attestationData.personalData.street} ${attestationData.personalData.zipcode} ${attestationData.personalData.city}",
                DocumentPositions.address),
            Pair( attestationData.circumstances.day.toString(),
                DocumentPositions.date),
            Pair( attestationData.circumstances.hour.toString(),
                DocumentPositions.hour),
            Pair(attestationData.circumstances.minute.toString(),
                DocumentPositions.minute)
        )
        for (value in mapping) {
            drawText(canvas, value.first, value.second)
        }

        // Each selected reason gets an "x" starting at size 50; a reason with no entry in
        // DocumentPositions.reason throws on the null assertion.
        for (reason in attestationData.circumstances.reasons) {
            drawText(canvas, "x", DocumentPositions.reason[reason]!!, 50)
        }

        drawText(canvas, attestationData.personalData.city,
                DocumentPositions.place)

        // The QR bitmap is generated at the box's width and height because drawBitmap does not
        // scale it.
        val qr = generateQRCode(DocumentPositions.qr[2] to DocumentPositions.qr[3])
        drawBitmap(canvas, qr, DocumentPositions.qr)

        drawText(canvas, "Date de création:",
                DocumentPositions.creationDateLabel, 20)
        drawText(canvas, "${attestationData.circumstances.day} à ${attestationData.circumstances.hourMinute}",
                DocumentPositions.creationDate, 20)
    }

    /**
     * Second PDF page: only the large QR code, with no form behind it.
     */
    fun drawLargeQRCode(canvas: Canvas){
        val qr = generateQRCode(DocumentPositions.qr2[2] to DocumentPositions.qr2[3])
        drawBitmap(canvas, qr, DocumentPositions.qr2)
    }

    /**
     * Pages are numbered from 1 in the order of pageSequence; each page must be finished before
     * the next one starts, which startPage followed by finishPage ensures.
     */
    fun generatePDFAttestation() {
        val pdfDocument = PdfDocument()

        val pageSequence = arrayOf(
                this::drawForm,
                this::drawLargeQRCode
        )

        for ((i, drawPage) in pageSequence.withIndex()) {
            pdfDocument.startPage(
                    PdfDocument.PageInfo.Builder(
                            DocumentPositions.pageSize.first,
                            DocumentPositions.pageSize.second,
                            i + 1)
                            .create())
                    .apply {
                        drawPage(canvas)
                    }
                    .also {
                        pdfDocument.finishPage(it)
                    }
        }

        // close runs in finally, so the document is released even when writeTo fails; the stream
        // is closed by use.
        directory.resolve(PDF_FILENAME).also { file ->
            FileOutputStream(file).use { fos ->
                try { pdfDocument.writeTo(fos) } finally { pdfDocument.close() }
            }
        }
    }

    /**
     * Writes the first page as attestation.png and a separate 300 by 300 QR code; the quality
     * argument 0 has no effect for PNG, which is lossless.
     */
    fun generatePNGAttestation() {
        Bitmap.createBitmap(
            DocumentPositions.pageSize.first,
            DocumentPositions.pageSize.second,
            Bitmap.Config.ARGB_8888
        ).also {
            val canvas = Canvas(it)
            drawForm(canvas)
            directory.resolve(ATTESTATION_PNG_FILENAME).also { file ->
                FileOutputStream(file).use { fos ->
                    it.compress(Bitmap.CompressFormat.PNG, 0, fos)
                }
            }
        }

        generateQRCode(300 to 300).also {
            directory.resolve(QRCODE_PNG_FILENAME).also { file ->
                FileOutputStream(file).use { fos ->
                    it.compress(Bitmap.CompressFormat.PNG, 0, fos)
                }
            }
        }
    }

    /**
     * Pruning runs after both files are written; since it keeps only the greatest directory name,
     * an attestation dated before the newest stored one has its own directory deleted here.
     */
    fun generateAttestation() {
        generatePNGAttestation()
        generatePDFAttestation()

        removeOldAttestations(context)
    }

    /**
     * Needs generatePNGAttestation to have run; otherwise opening the file throws
     * FileNotFoundException.
     */
    fun loadAttestationBitmap(): Bitmap {
        directory.resolve(ATTESTATION_PNG_FILENAME).also { file ->
            FileInputStream(file).use { fs ->
                return BitmapFactory.decodeStream(fs)
            }
        }
    }

    fun loadQRCodeBitmap(context: Context): Bitmap {
        directory.resolve(QRCODE_PNG_FILENAME).also { file ->
            FileInputStream(file).use { fs ->
                return BitmapFactory.decodeStream(fs)
            }
        }
    }

    /**
     * The authority string must match the FileProvider declared for the app, or getUriForFile
     * throws; the read grant lets the receiving app open the file.
     */
    fun launchPDFIntent(context: Context, action: String) {
        val pdfUri = FileProvider.getUriForFile(context,
            "fr.welnomex.android.fileprovider",
            directory.resolve(PDF_FILENAME))

        val pdfIntent = Intent(action).apply {
            setDataAndType(pdfUri, context.contentResolver.getType(pdfUri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Sharing apps read the file from EXTRA_STREAM, while viewers use the intent data.
            if (action == Intent.ACTION_SEND)
                putExtra(Intent.EXTRA_STREAM, pdfUri)
        }

        try {
            context.startActivity(pdfIntent)
        } catch (e: ActivityNotFoundException) {
            // With no app able to handle the action the user only sees a toast and no exception
            // leaves this method.
            Toast.makeText(
                context, "Pas d'activité disponible pour cette action", Toast.LENGTH_LONG
            ).show()
        }
    }

    fun copyPDFAttestation(uri: Uri) {
        // If openOutputStream returns null the PDF is opened but nothing is copied; both streams
        // are closed by use.
        context.contentResolver.openOutputStream(uri).also {os ->
            directory.resolve(PDF_FILENAME).also { file ->
                FileInputStream(file).use { fs ->
                    os?.use { fs.copyTo(it) }
                }
            }
        }
    }
}

/**
 * Builds the QR payload as labelled fields joined by "; ", written without accents; the creation
 * and outing fields both use the same day and hourMinute, and a null circumstances or personalData
 * throws on the null assertions.
 */
@Throws(IOException::class)
fun AttestationData.getQRText(): String =
        listOf(
            "Cree le: ${circumstances!!.day} a ${circumstances!!.hourMinute}",
            "Nom: ${personalData!!.lastName}",
            "Prenom: ${personalData!!.firstName}",
            "Naissance: ${personalData!!.birthDate} a ${personalData!!.birthPlace}",
            "Adresse: ${personalData!!.street} ${personalData!!.zipcode} ${personalData!!.city}",
            "Sortie: ${circumstances!!.day} a ${circumstances!!.hourMinute}",
            "Motifs: ${circumstances!!.reasonsText}"
        ).joinToString("; ")
