/*
 * Extension functions on org.json objects turn server JSON into Category, UserDisplay, TeamSummary
 * and Schedule values, using defaults for absent keys. schedule() does most of the work. It builds
 * an Accounting from the nested "accounting" object, then delegates to category() and strings()
 * for the nested parts. strings() and objects() turn nullable arrays into lists.
 */
package cn.zenrirex.app.core

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.string(key: String): String = optString(key, "")
fun JSONObject.bool(key: String): Boolean = optBoolean(key, false)

/**
 * system is null when the key is absent or JSON null, which separates "not sent" from false.
 */
fun JSONObject.category(): Category =
    Category(string("categoryId"), string("name"), optString("color", "#2F7D62"), if (has("system") && !isNull("system")) getBoolean("system") else null)

fun JSONObject.user(): UserDisplay = UserDisplay(string("nickname"), string("avatarFileId"), string("maskedPhone"))

/**
 * valueOf throws on unknown or empty names, so those fall back to TeamRole.member.
 */
fun JSONObject.team(): TeamSummary = TeamSummary(string("teamId"), string("name"), string("avatarFileId"), runCatching { TeamRole.valueOf(string("role")) }.getOrDefault(TeamRole.member), optInt("memberCount"), bool("isCurrent"))

fun JSONObject.schedule(): Schedule {
    val type = optJSONObject("accounting")
    val accounting = if (type == null) {
        Accounting(AccountingType.none, 0)
    } else {
        val typeEnum = runCatching { AccountingType.valueOf(type.string("type")) }.getOrDefault(AccountingType.none)
        val income = type.optJSONObject("income")
        val ledger = type.optJSONObject("ledger")
        // Income totalCents wins over the ledger's, and amountCents is used only for income type.
        // With no nested objects and type expense, total is 0.
        val total = income?.optLong("totalCents") ?: ledger?.optLong("totalCents") ?: if (typeEnum == AccountingType.income) type.optLong("amountCents") else 0L
        // Received amount: full total when income is paid offline, otherwise the ledger's received deposit and balance
        val received = income?.let { if (it.optString("receiptStatus") == "paid_offline") total else 0L }
            ?: ledger?.let { (if (it.optBoolean("depositReceived")) it.optLong("depositCents") else 0L) + (if (it.optBoolean("balanceReceived")) total - it.optLong("depositCents") else 0L) } ?: 0L
        val expenses = objects(ledger?.optJSONArray("expenses")).sumOf { it.optLong("amountCents") }
        // Up to two notices are joined. The second appears only for partial receipt (0 < received
        // < total) and shows cents as a two-place decimal, e.g. 2550 as 25.50.
        val warning = listOfNotNull(
            if (expenses > 0L || typeEnum == AccountingType.expense) "\u5386\u53f2\u652f\u51fa\u5df2\u4fdd\u7559\uff0c\u4e0d\u8ba1\u5165\u6536\u5165\u603b\u989d\u3002" else null,
            if (received in 1L until total) "\u5386\u53f2\u5df2\u6536 ${BigDecimal(received).movePointLeft(2).toPlainString()} \u5143\uff0c\u539f\u660e\u7ec6\u5df2\u4fdd\u7559\u3002" else null
        ).joinToString("")
        // Without income, status is derived as paid_offline only when total is positive and fully
        // received, and revision is 0.
        Accounting(typeEnum, type.optLong("amountCents"), type.optString("currency", "CNY"), total, received, income?.optString("receiptStatus", "unpaid") ?: if (total > 0L && received == total) "paid_offline" else "unpaid", income?.optInt("revision", 0) ?: 0, warning)
    }
    return Schedule(
        string("scheduleId"), string("title"), optJSONObject("category")?.category() ?: Category("system-other", "\u5176\u4ed6", "#6B7280", true), bool("allDay"), string("startDate"), string("endDate"),
        string("startAt"), string("endAt"), strings(optJSONArray("coveredDates")), string("city"), string("location"), string("note"), string("creatorNickname"), bool("canEdit"), bool("canDelete"),
        string("createdAt"), string("updatedAt"), string("timeLabel"), accounting, bool("completed"), optJSONObject("mapPoint")?.toString(), optJSONObject("reminder")?.toString()
    )
}

/**
 * Every index yields one string, so the list length equals the array length.
 */
fun strings(array: JSONArray?): List<String> = if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }
/**
 * Entries that are not objects are dropped, so the list may be shorter than the array.
 */
fun objects(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
