/*
 * Holds one reminder notice, built from JSON by parse.
 */
package cn.zenrirex.app.notifications

import org.json.JSONObject

data class ReminderNotice(val id: String, val title: String, val body: String, val scheduleId: String, val membershipPrompt: Boolean) {
    companion object {
        /**
         * Only id is required, and getString throws if it is missing. Other fields fall back to
         * empty strings or false.
         */
        fun parse(data: JSONObject) = ReminderNotice(
            id = data.getString("id"),
            title = data.optString("title"),
            body = data.optString("body"),
            scheduleId = data.optString("scheduleId"),
            membershipPrompt = data.optBoolean("membershipPrompt")
        )
    }
}
