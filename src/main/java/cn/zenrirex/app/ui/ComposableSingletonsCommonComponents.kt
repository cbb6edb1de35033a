/*
 * Defines shared Compose content lambdas with fixed Chinese labels: the RowScope ones match
 * Material3 button content slots, and the plain ones match slots such as a dialog's title and
 * text. Each is declared once at top level, so every caller reuses the same lambda.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val backLabel: @Composable RowScope.() -> Unit = {
    Text("返回", fontSize = 17.sp)
}

val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("删除", color = QColors.Danger)
}

val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This is a plain composable rather than a RowScope one, so it fits slots outside a row, such as a
 * dialog's text parameter.
 */
val confirmDeleteText: @Composable () -> Unit = {
    Text("确认删除这条行程？")
}

val titleText: @Composable () -> Unit = {
    Text("提示")
}

val noPermissionText: @Composable () -> Unit = {
    Text("无权限操作！")
}

val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

val prevLabel: @Composable RowScope.() -> Unit = {
    Text("‹", fontSize = 28.sp)
}

val nextLabel: @Composable RowScope.() -> Unit = {
    Text("›", fontSize = 28.sp)
}

val addLabel: @Composable RowScope.() -> Unit = {
    Text("+", fontSize = 22.sp)
}

val todayLabel: @Composable RowScope.() -> Unit = {
    Text("今", fontWeight = FontWeight.Bold)
}
