/*
 * Checks QR decoding and token extraction under Robolectric. A helper draws text into a QR bitmap,
 * the test decodes that bitmap with decodeQr and passes the decoded text to tokenFrom. It then
 * checks that a bare token is trimmed and that a blank bitmap decodes to nothing.
 */
package pro.dradedex.app.ui.login

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A photo of a login QR code gives back the token it holds; a picture without one gives none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrScannerActivityTest {

    /**
     * Draws the 300 by 300 bit matrix pixel by pixel, with set modules black and the rest white,
     * so the decoder sees a plain two-tone image.
     */
    private fun qrBitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        return bitmap
    }

    @Test
    fun loginLinkInAPictureGivesItsToken() {
        val text = QrScannerActivity.decodeQr(qrBitmap("dradedex://auth/qr?token=qr-123"))
        // The decoded text is the whole link, and tokenFrom takes "qr-123" out of its token query;
        // let skips tokenFrom if decoding gave null, and that null then fails the comparison.
        assertEquals("qr-123", text?.let(QrScannerActivity::tokenFrom))
        assertEquals("raw-token", QrScannerActivity.tokenFrom(" raw-token "))
        // Nothing is drawn on this bitmap, so it holds no code and decodeQr must give null rather
        // than throw.
        assertNull(QrScannerActivity.decodeQr(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)))
    }
}
