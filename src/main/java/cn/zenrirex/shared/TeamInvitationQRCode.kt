/*
 * Renders a team invitation as a QR code: a 64-character lowercase hex token is put into an
 * invitation URL, encoded once per token with medium error correction, then drawn module by module
 * on a white square canvas. If the token fails the format check or encoding throws, a fallback
 * message replaces the canvas.
 */
package cn.zenrirex.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.core.AppContract
import io.nayuki.qrcodegen.QrCode
import kotlin.math.floor

@Composable
fun TeamInvitationQRCode(token: String) {
    val rasterized = remember(token) {
        // Only exactly 64 lowercase hex characters pass; the token is inserted into the query
        // string as-is.
        if (!Regex("^[a-f0-9]{64}$").matches(token)) return@remember null
        // An encoding exception becomes null, which selects the fallback text below.
        runCatching {
            QrCode.encodeText(
                "${AppContract.PUBLIC_WEB_BASE}/invitation.html?token=$token",
                QrCode.Ecc.MEDIUM,
            )
        }.getOrNull()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("扫码加入团队", fontWeight = FontWeight.Bold)
        if (rasterized == null) {
            Text("二维码暂不可用，请使用邀请码或分享链接", fontSize = 12.sp)
        } else {
            Canvas(
                modifier = Modifier
                    .size(248.dp)
                    .semantics { contentDescription = "团队邀请二维码" },
            ) {
                drawRect(Color.White)
                // Leave a quiet zone of this many modules on each side of the code.
                val quiet = 4
                // Example: with a 620 px canvas and a 33-module code, 620 / (33 + 8) ≈ 15.12,
                // floored to 15 px per module.
                val moduleSize = floor(size.minDimension / (rasterized.size + quiet * 2))
                // Continuing the example: floor((620 − 15 × 33) / 2) = 62, which centres the code.
                // The same origin serves both axes because the canvas is square.
                val origin = floor((size.minDimension - moduleSize * rasterized.size) / 2)
                for (y in 0 until rasterized.size) {
                    for (x in 0 until rasterized.size) {
                        // A true module is dark. Light modules leave the white background showing.
                        if (rasterized.getModule(x, y)) {
                            drawRect(
                                color = Color.Black,
                                topLeft = Offset(origin + x * moduleSize, origin + y * moduleSize),
                                size = Size(moduleSize, moduleSize),
                            )
                        }
                    }
                }
            }
        }
        Text("二维码与邀请码共用邀请名额", fontSize = 12.sp)
    }
}
