/*
 * Asks the schedule service to unregister the notification device identified by deviceId.
 */
package cn.zenrirex.app

import org.json.JSONObject

internal suspend fun AppState.unregisterNotificationDevice(deviceId: String) =
    api.call(
        "schedule",
        "unregisterNotificationDevice",
        JSONObject().put("deviceId", deviceId)
    )
