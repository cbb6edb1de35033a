package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState
import cn.zenrirex.app.notifications.NotificationTarget

import org.json.JSONObject

/** Uses the notification role request when a target is set, otherwise the role catalog request. */
internal suspend fun ScheduleFormRoleRequest(
    target: NotificationTarget?,
    appState: AppState,
    path: String,
    payload: JSONObject,
): JSONObject =
    if (target == null) appState.roleCatalogRequest(path, payload) else appState.notificationRoleRequest(path, payload)
