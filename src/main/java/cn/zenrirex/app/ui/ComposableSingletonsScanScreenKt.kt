/*
 * Keeps the camera-permission prompt's title, explanation and two button labels as stored
 * composable lambdas that render fixed text.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ScanScreenKt` {
    internal val cameraPromptTitle: @Composable (() -> Unit) = { Text("使用相机扫描团队邀请二维码") }
    internal val cameraPromptText: @Composable (() -> Unit) = { Text("扫码需要使用相机，仅用于在本机识别敲档期团队邀请二维码，不会上传相机画面或二维码内容。你也可以从相册选择二维码；不授权相机不影响其他功能。") }
    /**
     * The RowScope receiver matches button content slots, unlike the plain title and text lambdas
     * above.
     */
    internal val useCameraButton: @Composable (RowScope.() -> Unit) = { Text("继续使用相机") }
    internal val notNowButton: @Composable (RowScope.() -> Unit) = { Text("暂不使用") }
}
