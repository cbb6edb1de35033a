/*
 * Reads a team-invitation QR code from either a camera snapshot or a gallery image, decodes it on
 * the device and passes the text to AppState.handleScannedCode. Both sources feed the local handle
 * function, which runs the read in the screen's coroutine scope and drives the shared decoding and
 * message state. The camera path first shows an explanation dialog. It then checks the camera
 * permission, or requests it, before launching the capture.
 */
package cn.zenrirex.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import cn.zenrirex.app.AppState
import cn.zenrirex.app.scan.QRPhotoDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Camera capture or a gallery photo, decoded on this device and handed to handleScannedCode. */
@Composable
fun ScanScreen(store: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true, so the camera explanation opens as soon as the screen appears. The photo button
    // re-opens this dialog rather than going straight to the camera.
    var explaining by remember { mutableStateOf(true) }
    var decoding by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Every source ends here. Decoding is on for the duration and the previous message is cleared.
    // A false result from handleScannedCode shows the not-an-invitation text, and an exception
    // shows its own message, or the decoder's unreadable text when it has none.
    fun handle(read: suspend () -> String) {
        scope.launch {
            decoding = true
            message = null
            try {
                if (!store.handleScannedCode(read())) message = "该二维码不是敲档期团队邀请。"
            } catch (cancelled: CancellationException) {
                // Cancellation of the scope, for example when the screen leaves composition, is
                // passed on rather than shown as a decode error.
                throw cancelled
            } catch (failure: Exception) {
                message = failure.message ?: QRPhotoDecoder.UNREADABLE
            } finally {
                decoding = false
            }
        }
    }
    // A cancelled capture returns a null bitmap, and then nothing happens.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) handle {
            // Copying and decoding run on Dispatchers.Default, off the main thread. A row stride
            // equal to the width packs the rows without gaps, so a 640×480 preview fills 307200
            // ints.
            withContext(Dispatchers.Default) {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                QRPhotoDecoder.decodePixels(pixels, bitmap.width, bitmap.height)
            }
        }
    }
    // After a refusal only the gallery route is left, and the message points the user to it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else message = "未授权相机，可从相册选择二维码。"
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) handle { QRPhotoDecoder.decode(context.contentResolver, uri) }
    }
    fun openCamera() {
        // Skips the permission prompt when access is already granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
        else permission.launch(Manifest.permission.CAMERA)
    }
    AppPage {
        PageTitle("扫一扫", onBack = store::closeScanner)
        AppCard {
            Text("扫描团队邀请二维码，查看邀请并加入团队。", color = QColors.Secondary)
            // Both buttons are disabled while a decode runs, so they can start only one read at a
            // time.
            PrimaryButton("拍照识别", { explaining = true }, !decoding, Modifier.fillMaxWidth())
            PrimaryButton("从相册选择", { gallery.launch("image/*") }, !decoding, Modifier.fillMaxWidth())
            if (decoding) CircularProgressIndicator()
            message?.let { Text(it, color = QColors.Danger) }
        }
    }
    if (explaining) {
        AlertDialog(
            onDismissRequest = { explaining = false },
            confirmButton = { TextButton(onClick = { explaining = false; openCamera() }, content = `ComposableSingletons$ScanScreenKt`.useCameraButton) },
            dismissButton = { TextButton(onClick = { explaining = false }, content = `ComposableSingletons$ScanScreenKt`.notNowButton) },
            title = `ComposableSingletons$ScanScreenKt`.cameraPromptTitle,
            text = `ComposableSingletons$ScanScreenKt`.cameraPromptText,
        )
    }
}
