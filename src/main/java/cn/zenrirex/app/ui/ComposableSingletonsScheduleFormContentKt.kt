/*
 * Holds fixed composable text for the schedule form: a notes placeholder, the income total label
 * and its amount hint, plus titles and buttons for the discard-changes and delete-confirmation
 * dialogs.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ScheduleFormContentKt` {
    internal val `lambda$112991869`: @Composable (() -> Unit) = { Text("补充到场要求、联系人或其他说明") }
    internal val `lambda$832059202`: @Composable (() -> Unit) = { Text("收入总额") }
    /**
     * Shows an amount with two decimal places as the empty-field hint.
     */
    internal val `lambda$-1911253565`: @Composable (() -> Unit) = { Text("0.00") }
    /**
     * Same text and QColors.Danger tint as lambda$-1589641609, but kept as a separate instance.
     */
    internal val `lambda$1875852664`: @Composable (RowScope.() -> Unit) = { Text(text = "删除行程", color = QColors.Danger) }
    internal val `lambda$1414374933`: @Composable (() -> Unit) = { Text("放弃未保存的修改？") }
    internal val `lambda$-1167781938`: @Composable (RowScope.() -> Unit) = { Text("放弃修改") }
    internal val `lambda$-500400048`: @Composable (RowScope.() -> Unit) = { Text("继续编辑") }
    internal val `lambda$1666981630`: @Composable (() -> Unit) = { Text("确认删除行程？") }
    internal val `lambda$-1589641609`: @Composable (RowScope.() -> Unit) = { Text(text = "删除行程", color = QColors.Danger) }
    internal val `lambda$-185772423`: @Composable (RowScope.() -> Unit) = { Text("取消") }
}
