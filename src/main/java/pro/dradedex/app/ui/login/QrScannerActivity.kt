package pro.dradedex.app.ui.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import pro.dradedex.app.auth.qr.QrAuthService
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnGradients

/**
 * Reads a login QR code from a picture: one the camera app takes (ACTION_IMAGE_CAPTURE) or one
 * picked from the gallery. The token the code holds goes back to LoginActivity as the extra
 * [EXTRA_QR_TOKEN].
 */
@AndroidEntryPoint
class QrScannerActivity : Hilt_QrScannerActivity() {

    companion object {
        private const val TAG = "DradeDex.QrScanner"
        const val EXTRA_QR_TOKEN = "qr_token"
        // Pictures are scaled down to about this many pixels on the longer side before decoding.
        private const val MAX_DECODE_SIDE = 2048

        /** Decodes the QR code in [bitmap]; null when the picture holds none. */
        fun decodeQr(bitmap: Bitmap): String? {
            // getPixels fills one ARGB Int per pixel, row after row with stride width, so the
            // array must hold width × height entries. A 2048 × 1536 picture takes about 3.1
            // million Ints, roughly 12.6 MB.
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // Limiting formats to QR skips the other ZXing readers. TRY_HARDER spends more time on
            // each picture, which helps with photos that are skewed or blurred.
            val hints = mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            )
            // ReaderException covers not-found, checksum and format failures alike. Each becomes
            // null, so a caller cannot tell them apart.
            return try {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels))), hints).text
            } catch (e: ReaderException) {
                null
            }
        }

        /**
         * The token a code holds: the token parameter of a login link
         * (dradedex://auth/qr?token=…), or the text itself.
         */
        fun tokenFrom(text: String): String? {
            // Trimming first keeps a trailing newline or space out of both the parsed scheme and a
            // plain-text token.
            val trimmed = text.trim()
            val uri = Uri.parse(trimmed)
            val token = if (uri.isHierarchical && uri.scheme != null) uri.getQueryParameter("token") else trimmed
            // A blank token counts as no token, so an empty extra is never sent back.
            return token?.takeIf { it.isNotBlank() }
        }
    }

    @Inject
    lateinit var qrAuthService: QrAuthService

    private val message = mutableStateOf<String?>(null)

    /**
     * The launchers are registered as property initializers, which run before the activity is
     * created, as registerForActivityResult requires. A null bitmap means the capture was
     * cancelled; it is ignored and no message is shown.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) onPicture(bitmap)
    }

    /**
     * A null uri means the picker was dismissed. A null bitmap means loadBitmap failed and has
     * already set the message.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { loadBitmap(it) }?.let { onPicture(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DradeDexTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(VpnGradients.screenBackground)
                        .padding(VpnDimens.spacingLg),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Sign in with a QR code",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Spacer(Modifier.height(VpnDimens.spacingSm))
                    Text(
                        text = "Take a photo of the QR code shown on your other device, or choose a picture of it.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DradeDexTheme.extendedColors.textTertiary,
                        textAlign = TextAlign.Center
                    )
                    message.value?.let {
                        Spacer(Modifier.height(VpnDimens.spacing))
                        Text(
                            text = it,
                            modifier = Modifier.testTag("qr_message"),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center
                        )
                    }
                    Spacer(Modifier.height(VpnDimens.spacingLg))
                    Button(
                        onClick = ::takePhoto,
                        modifier = Modifier.fillMaxWidth().testTag("qr_take_photo")
                    ) { Text("Take photo") }
                    Spacer(Modifier.height(VpnDimens.spacingSm))
                    OutlinedButton(
                        onClick = { pickImage.launch("image/*") },
                        modifier = Modifier.fillMaxWidth().testTag("qr_pick_image")
                    ) { Text("Choose picture") }
                    TextButton(onClick = ::finish) { Text("Cancel") }
                }
            }
        }
    }

    private fun takePhoto() {
        try {
            // launch throws when no app handles the capture intent. The message is shown instead
            // of a crash.
            takePicture.launch(null)
        } catch (e: ActivityNotFoundException) {
            message.value = "No camera app found. Choose a picture instead."
        }
    }

    private fun onPicture(bitmap: Bitmap) {
        // Only a non-blank token ends the activity. Otherwise it stays open with the message, so
        // another picture can be tried.
        val token = decodeQr(bitmap)?.let(::tokenFrom)
        if (token == null) {
            message.value = "No login QR code found in the picture. Try again."
            return
        }
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_QR_TOKEN, token))
        finish()
    }

    private fun loadBitmap(uri: Uri): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only decode reads the size without allocating pixels. That stream is used up,
        // so the real decode below reopens the uri.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Example: for 5000 × 3000, 5000 > 2048 gives 2, 2500 > 2048 gives 4, and 1250 stops the
        // loop, so the picture decodes at about 1250 × 750. When the size could not be read,
        // outWidth is -1 and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: Exception) {
        // Any failure here, such as a missing file or a lost read permission, ends with this
        // message and null, so onPicture is not called.
        Log.w(TAG, "loadBitmap($uri) failed: ${e.message}")
        message.value = "Could not read the picture."
        null
    }
}
