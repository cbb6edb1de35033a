/*
 * Shared RowScope button content showing a fixed label that asks to turn on the app's
 * notifications.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val enableNotificationLabel: @Composable RowScope.() -> Unit = {
    Text("开启App通知")
}
