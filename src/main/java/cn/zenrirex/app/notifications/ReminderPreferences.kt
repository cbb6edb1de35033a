/*
 * Validates reminder settings against a fixed option list and round-trips them through JSON; parse
 * and json both reject anything error() flags, while toggle and getSummary return new copies or
 * display text.
 */
package cn.zenrirex.app.notifications

import org.json.JSONArray
import org.json.JSONObject

data class ReminderPreferences(val enabled: Boolean = true, val intensity: String = "weak", val offsets: List<Int> = listOf(0)) {
    /**
     * Returns a message when intensity is not weak or medium, no offset is set, or any offset is
     * absent from options; null means valid.
     */
    fun error(): String? = if (intensity !in listOf("weak", "medium") || offsets.isEmpty() || offsets.any { minutes -> options.none { it.first == minutes } }) "请选择有效的提醒强度和时间" else null
    fun json(): String = error()?.let { throw IllegalArgumentException(it) } ?: JSONObject().put("enabled", enabled).put("intensity", intensity).put("offsets", JSONArray(offsets.distinct().sorted())).toString()
    // The last remaining offset is never removed, so at least one reminder time stays selected.
    fun toggle(offset: Int): ReminderPreferences = if (options.none { it.first == offset }) this else copy(offsets = if (offset in offsets) offsets.takeIf { it.size == 1 } ?: (offsets - offset) else (offsets + offset).sorted())
    /**
     * A single offset shows its option label, while a list such as [0, 30] shows a count of 2.
     */
    fun getSummary(): String = if (!enabled) "已关闭" else (if (intensity == "medium") "中提醒" else "弱提醒") + " · " + (offsets.singleOrNull()?.let { value -> options.firstOrNull { it.first == value }?.second ?: "开始时" } ?: "${offsets.size}个时间")
    companion object {
        val options = listOf(0 to "开始时", 5 to "提前5分钟", 10 to "提前10分钟", 30 to "提前30分钟", 60 to "提前1小时", 120 to "提前2小时", 1440 to "提前1天")
        fun parse(raw: String?): ReminderPreferences = raw?.let { value -> JSONObject(value).run {
            val array = getJSONArray("offsets")
            val enabled = getBoolean("enabled")
            val intensity = getString("intensity")
            // Elements that org.json reads as anything but Int, such as 5.0 or a string, throw
            // instead of being converted.
            val offsets = (0 until array.length()).map { array.get(it) as? Int ?: throw IllegalArgumentException("提醒时间无效") }
            ReminderPreferences(enabled, intensity, offsets.distinct().sorted()).also { item -> item.error()?.let { throw IllegalArgumentException(it) } }
        } } ?: ReminderPreferences(enabled = false)
    }
}
