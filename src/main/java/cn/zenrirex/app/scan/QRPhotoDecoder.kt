/*
 * Reads a picked image from a content URI on the IO dispatcher, then decodes it to exactly one QR
 * code text. decode copies at most 20 MiB of bytes, decodeBytes reads the image size and then
 * decodes a scaled ARGB bitmap, and decodePixels runs the ZXing multi-QR reader on the pixels.
 * Every failure is thrown as an IllegalArgumentException whose message is one of the three
 * constants, so callers can show it directly.
 */
package cn.zenrirex.app.scan

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object QRPhotoDecoder {
    const val UNREADABLE = "无法读取这张图片，请重新选择。"
    const val MISSING = "未识别到二维码，请选择清晰的二维码图片。"
    const val MULTIPLE = "图片中有多个二维码，请选择只含一个二维码的图片。"

    suspend fun decode(resolver: ContentResolver, uri: Uri): String = withContext(Dispatchers.IO) {
        val bytes = try {
            resolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so no more than 20 MiB is buffered;
                    // the exception raised here is caught below and rethrown with the same
                    // message.
                    if (output.size() + read > 20 * 1024 * 1024) throw IllegalArgumentException(UNREADABLE)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalArgumentException(UNREADABLE)
        } catch (error: Exception) {
            // A missing stream, an IO error and the size limit all become UNREADABLE.
            throw IllegalArgumentException(UNREADABLE)
        }
        decodeBytes(bytes)
    }

    fun decodeBytes(bytes: ByteArray): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // This first pass only reads the image size; a size of zero or less means the bytes are
        // not an image BitmapFactory can decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException(UNREADABLE)
        // Downsample by powers of two until the longest side is at most 2560 px.
        var sampleSize = 1
        // Example: for a 6000×4000 image, 6000/1 and 6000/2 are above 2560, but 6000/4 = 1500 is
        // not, so sampleSize ends at 4.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 2_560) sampleSize *= 2
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: throw IllegalArgumentException(UNREADABLE)
        return try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            decodePixels(pixels, bitmap.width, bitmap.height)
        } finally {
            // Runs even when decodePixels throws, so the bitmap's memory is always released.
            bitmap.recycle()
        }
    }

    fun decodePixels(pixels: IntArray, width: Int, height: Int): String {
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        )
        // Any reader exception, such as no code being found, gives an empty set, which leads to
        // MISSING. Because the set merges duplicates, two codes with the same text count as one.
        val contents = runCatching {
            QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
                .map { it.text }
                .toSet()
        }.getOrDefault(emptySet())
        if (contents.isEmpty()) throw IllegalArgumentException(MISSING)
        if (contents.size != 1) throw IllegalArgumentException(MULTIPLE)
        return contents.single()
    }
}
