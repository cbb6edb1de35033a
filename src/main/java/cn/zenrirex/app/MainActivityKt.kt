/*
 * Builds the task-switcher appearance: it decodes the app icon, scales it square to the launcher's
 * large icon size, and pairs it with a fixed label.
 */
@file:JvmName("MainActivityKt")

package cn.zenrirex.app

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

fun appTaskAppearance(context: Context): ActivityManager.TaskDescription {
    val manager = context.getSystemService(ActivityManager::class.java)
    val icon = BitmapFactory.decodeResource(context.resources, R.drawable.app_icon)
    val size = manager.launcherLargeIconSize
    val scaled = Bitmap.createScaledBitmap(icon, size, size, true)
    return ActivityManager.TaskDescription("敲档期", scaled)
}
