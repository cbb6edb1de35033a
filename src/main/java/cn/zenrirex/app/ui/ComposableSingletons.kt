/*
 * Holds fixed composable lambdas that capture no outside state: two Canvas icons drawn as 2 dp
 * lines in QColors.Text, and two Text labels. Each icon computes its geometry as fractions of the
 * canvas size, so changing the 23 dp size modifier rescales the drawing without other edits.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/**
 * 不捕获外部状态的常量 composable lambda，按所属界面分组。
 */
object ComposableSingletons {
    /**
     * 小队“更多”界面用到的图标 Canvas。
     */
    object TeamMoreContent {

        /** 四角取景框加中间横线的扫描图标。 */
        val scanIcon: @Composable () -> Unit = {
            Canvas(Modifier.size(23.dp)) {
                // The stroke is converted to pixels inside the draw scope, so line width follows
                // screen density.
                val stroke = 2.dp.toPx()
                val w = size.width
                val h = size.height
                val left = 0f
                val top = 0f
                val right = w
                val bottom = h
                // Draws one horizontal leg to xEnd and one vertical leg to yEnd from the corner
                // point; since an end may lie on either side of its start, one helper serves all
                // four corners.
                fun drawCorner(xStart: Float, yStart: Float, xEnd: Float, yEnd: Float) {
                    drawLine(
                        color = QColors.Text,
                        start = Offset(xStart, yStart),
                        end = Offset(xEnd, yStart),
                        strokeWidth = stroke
                    )
                    drawLine(
                        color = QColors.Text,
                        start = Offset(xStart, yStart),
                        end = Offset(xStart, yEnd),
                        strokeWidth = stroke
                    )
                }
                drawCorner(left, top, w * 0.28f, h * 0.28f)
                // Example: the top-right leg runs from the right edge left to 0.72 of the width,
                // and down to 0.28 of the height.
                drawCorner(right, top, w * 0.72f, h * 0.28f)
                drawCorner(left, bottom, w * 0.28f, h * 0.72f)
                drawCorner(right, bottom, w * 0.72f, h * 0.72f)
                // The vertical legs stop at 0.28 and 0.72 of the height, so this line at half
                // height meets none of them.
                drawLine(
                    color = QColors.Text,
                    start = Offset(w * 0.15f, h / 2),
                    end = Offset(w * 0.85f, h / 2),
                    strokeWidth = stroke
                )
            }
        }

        /** 三条横线的菜单图标。 */
        val menuIcon: @Composable () -> Unit = {
            Canvas(Modifier.size(23.dp)) {
                // Example: at a 23 px height, the lines sit at y 4.6, 11.5 and 18.4, each spanning
                // the full width.
                val yy = listOf(size.height * 0.2f, size.height * 0.5f, size.height * 0.8f)
                yy.forEach { y ->
                    drawLine(
                        color = QColors.Text,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
        }
    }

    /**
     * 小队邀请界面用到的文本内容。
     */
    object TeamInvitationContent {
        val inviteCodeLabel: @Composable () -> Unit = {
            Text("请输入邀请码")
        }
        /**
         * The RowScope receiver lets this label be passed as content that runs inside a Row scope,
         * such as a button's content slot.
         */
        val lambda688761225: @Composable RowScope.() -> Unit = {
            Text("复制")
        }
    }
}
