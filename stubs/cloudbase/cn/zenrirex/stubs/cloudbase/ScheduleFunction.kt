// Stand-in for the CloudBase back end (not the real service): the "schedule" cloud function of the
// replacement server, written from the app's callers. It keeps schedules, categories, each team's
// role catalog (with a revision), reminder notices, the SMS quota and push devices in memory.
package cn.zenrirex.stubs.cloudbase

import cn.zenrirex.app.core.ScheduleRoles
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ScheduleFunction(private val directory: TeamDirectory) : CloudFunction {
    private class Tag(val id: String, var name: String, var color: String, val system: Boolean, var deleted: Boolean = false)
    private class Role(val id: String, var name: String, val tagIds: MutableList<String>, val common: List<String>)

    /** One team's categories (system copies first, then its own) and role catalog. */
    private class Team {
        val tags = LinkedHashMap<String, Tag>()
        val roles = mutableListOf<Role>()
        var revision = 1
        val lastRole = mutableMapOf<String, String>()
    }

    private class Item(val id: String, val teamId: String, val creatorId: String, val createdAt: String) {
        var title = ""; var categoryId = ""; var allDay = false
        var startDate: LocalDate = LocalDate.MIN; var endDate: LocalDate = LocalDate.MIN
        var startAt: Instant? = null; var endAt: Instant? = null
        var city = ""; var location = ""; var note = ""
        var mapPoint: JSONObject? = null; var reminder: JSONObject? = null
        var type = "none"; var cents = 0L; var receipt = "unpaid"; var incomeRevision = 0
        var completed = false; var updatedAt = createdAt
    }

    private class Notice(val id: String, val userId: String, val teamId: String, val scheduleId: String, val title: String, val body: String, val membershipPrompt: Boolean, val createdAt: String)
    private class Device(val id: String, var userId: String, val provider: String, val environment: String, val token: String)

    private val teams = mutableMapOf<String, Team>()
    private val items = LinkedHashMap<String, Item>()
    private val applied = mutableMapOf<String, String>()
    private val notices = mutableListOf<Notice>()
    private val delivered = mutableSetOf<String>()
    private val smsUsed = mutableMapOf<String, Int>()
    private val devices = mutableListOf<Device>()

    @Synchronized
    override fun handle(userId: String, action: String, body: JSONObject): JSONObject = when (action) {
        "getMonthSchedules" -> monthSchedules(userId, body)
        "getSchedule" -> JSONObject().put("schedule", render(userId, item(userId, body)))
        "saveSchedule" -> save(userId, body)
        "deleteSchedule" -> editable(userId, body).let { items.remove(it.id); JSONObject().put("scheduleId", it.id).put("deleted", true) }
        "setScheduleCompleted" -> editable(userId, body).let {
            it.completed = body.optBoolean("completed"); it.updatedAt = Instant.now().toString()
            JSONObject().put("schedule", render(userId, it))
        }
        "getCategories" -> catalog(userId, member(userId, body))
        "createCategory" -> member(userId, body).let { teamId ->
            val tag = Tag(hex(), name(body, 12, "分类名称须为1至12个字"), color(body), false)
            team(teamId).apply { tags[tag.id] = tag; revision++ }
            JSONObject().put("category", json(tag))
        }
        "updateCategory" -> ownTag(userId, body).let { (t, tag) ->
            tag.name = name(body, 12, "分类名称须为1至12个字"); tag.color = color(body); t.revision++
            JSONObject().put("category", json(tag))
        }
        "deleteCategory" -> ownTag(userId, body).let { (t, tag) ->
            tag.deleted = true; t.roles.forEach { it.tagIds.remove(tag.id) }; t.revision++
            JSONObject().put("categoryId", tag.id).put("deleted", true)
        }
        "editRoleCatalog" -> editCatalog(userId, body)
        "getAccountingSummary" -> accounting(member(userId, body))
        "getNotifications" -> {
            deliver()
            JSONObject().put("notices", JSONArray(visibleNotices(userId).map {
                JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("scheduleId", it.scheduleId)
                    .put("teamId", it.teamId).put("membershipPrompt", it.membershipPrompt).put("createdAt", it.createdAt)
            }))
        }
        "getSmsQuota" -> {
            deliver()
            // No account is professional here: nothing in the app upgrades one.
            JSONObject().put("professional", false).put("total", SMS_FREE)
                .put("remaining", (SMS_FREE - smsUsed.getOrDefault(userId, 0)).coerceAtLeast(0))
        }
        "getNotificationSchedule" -> {
            deliver()
            val notice = visibleNotices(userId).firstOrNull { it.id == body.text("noticeId") }
            val item = notice?.let { items[it.scheduleId] } ?: throw FunctionException("NOT_FOUND", "消息已失效或你已无权查看")
            JSONObject().put("teamId", item.teamId).put("schedule", render(userId, item))
        }
        "registerNotificationDevice" -> registerDevice(userId, body)
        "unregisterNotificationDevice" -> {
            val removed = devices.removeAll { it.id == body.text("deviceId") && it.userId == userId }
            JSONObject().put("deviceId", body.text("deviceId")).put("removed", removed)
        }
        else -> throw FunctionException("UNKNOWN_ACTION", "不支持的操作：$action")
    }

    // ---- schedules ----

    private fun monthSchedules(userId: String, body: JSONObject): JSONObject {
        val teamId = member(userId, body)
        val month = runCatching { YearMonth.parse(body.text("month")) }.getOrElse { throw invalid("月份格式无效") }
        val list = items.values.filter { it.teamId == teamId && it.startDate <= month.atEndOfMonth() && it.endDate >= month.atDay(1) }
            .sortedWith(compareBy<Item>({ it.startDate }, { it.startAt }, { it.createdAt }))
        return JSONObject().put("month", month.toString()).put("schedules", JSONArray(list.map { render(userId, it) }))
    }

    private fun save(userId: String, body: JSONObject): JSONObject {
        val teamId = member(userId, body)
        val requestKey = body.text("requestId").takeIf { it.isNotEmpty() }?.let { "$userId/$it" }
        // A request id already applied gets the first answer again instead of a second change.
        requestKey?.let { applied[it] }?.let { return JSONObject(it) }
        val old = body.text("scheduleId").takeIf { it.isNotEmpty() }?.let { id ->
            items[id]?.takeIf { it.teamId == teamId } ?: throw notFound()
        }
        if (old != null && !mayEdit(userId, old)) throw forbidden()
        val title = limited(body, "title", 30, "标题最多 30 个字").ifEmpty { throw invalid("请填写行程标题") }
        val note = limited(body, "note", 200, "备注最多 200 个字")
        val city = limited(body, "city", 30, "城市名称过长")
        val location = limited(body, "location", 100, "详细地点过长")
        val categoryId = body.text("categoryId")
        // A schedule may keep its historical tag; a new choice must be a live tag of the team.
        if (team(teamId).tags[categoryId]?.deleted != false && categoryId != old?.categoryId) throw invalid("请选择角色标签")
        val allDay = body.optBoolean("allDay")
        val startAt = if (allDay) null else instant(body, "startAt")
        val endAt = if (allDay) null else instant(body, "endAt")
        val startDate = startAt?.atZone(ZONE)?.toLocalDate() ?: date(body, "startDate")
        val endDate = endAt?.atZone(ZONE)?.toLocalDate() ?: date(body, "endDate")
        if (endDate < startDate) throw invalid("结束日期不能早于开始日期")
        if (startAt != null && endAt != null && endAt <= startAt) throw invalid("结束时间必须晚于开始时间")
        val type = body.optString("accountingType", "none").also { if (it !in listOf("none", "income", "expense")) throw invalid("记账类型无效") }
        val v3 = body.optJSONObject("accountingV3")
        val cents = if (type == "none") 0L else v3?.optLong("totalCents") ?: body.optLong("amountCents")
        val receipt = v3?.optString("receiptStatus", "unpaid") ?: "unpaid"
        if (cents !in 0L..9_999_999_999L) throw invalid("金额须为有效数字，最多两位小数")
        if (receipt !in listOf("unpaid", "paid_offline")) throw invalid("收款状态无效")
        if (receipt != "unpaid" && cents <= 0) throw invalid("请先填写收入金额")
        if (old != null && v3 != null && v3.optInt("expectedRevision") != old.incomeRevision) {
            throw FunctionException("CONFLICT", "收款信息已被修改，请重新打开行程后再保存")
        }
        val reminder = body.optJSONObject("reminder")?.let { reminder(it) }
        val now = Instant.now().toString()
        val item = old ?: Item(hex(), teamId, userId, now).also { items[it.id] = it }
        if (old != null && (old.cents != cents || old.receipt != receipt)) item.incomeRevision++
        item.title = title; item.categoryId = categoryId; item.allDay = allDay
        item.startDate = startDate; item.endDate = endDate; item.startAt = startAt; item.endAt = endAt
        item.city = city; item.location = location; item.note = note
        item.mapPoint = body.optJSONObject("mapPoint"); item.reminder = reminder
        item.type = type; item.cents = cents; item.receipt = receipt; item.updatedAt = now
        team(teamId).let { t -> t.roles.firstOrNull { categoryId in it.tagIds }?.let { t.lastRole[userId] = it.id } }
        val result = JSONObject().put("schedule", render(userId, item))
        requestKey?.let { applied[it] = result.toString() }
        return result
    }

    private fun reminder(value: JSONObject): JSONObject {
        val array = value.optJSONArray("offsets")
        val offsets = (0 until (array?.length() ?: 0)).map { array!!.optInt(it, -1) }
        val intensity = value.optString("intensity")
        if (intensity !in listOf("weak", "medium") || offsets.isEmpty() || offsets.any { it !in OFFSETS }) throw invalid("请选择有效的提醒强度和时间")
        return JSONObject().put("enabled", value.optBoolean("enabled")).put("intensity", intensity).put("offsets", JSONArray(offsets.distinct().sorted()))
    }

    private fun render(userId: String, item: Item): JSONObject {
        val may = mayEdit(userId, item)
        val dates = generateSequence(item.startDate) { it.plusDays(1) }.takeWhile { it <= item.endDate }.map { it.toString() }.toList()
        val accounting = JSONObject().put("type", item.type).put("amountCents", item.cents).put("currency", "CNY")
        if (item.type == "income") {
            accounting.put("income", JSONObject().put("totalCents", item.cents).put("receiptStatus", item.receipt).put("revision", item.incomeRevision))
        }
        return JSONObject().put("scheduleId", item.id).put("title", item.title).put("category", json(tag(item.teamId, item.categoryId)))
            .put("allDay", item.allDay).put("startDate", item.startDate.toString()).put("endDate", item.endDate.toString())
            .put("startAt", item.startAt?.toString() ?: "").put("endAt", item.endAt?.toString() ?: "").put("coveredDates", JSONArray(dates))
            .put("city", item.city).put("location", item.location).put("note", item.note)
            .put("creatorNickname", directory.nickname(item.creatorId)).put("canEdit", may).put("canDelete", may)
            .put("createdAt", item.createdAt).put("updatedAt", item.updatedAt).put("timeLabel", timeLabel(item))
            .put("accounting", accounting).put("completed", item.completed)
            .putOpt("mapPoint", item.mapPoint).putOpt("reminder", item.reminder)
    }

    private fun timeLabel(item: Item): String {
        val start = item.startAt ?: return "全天"
        return "${CLOCK.format(start)} - ${CLOCK.format(item.endAt ?: start)}"
    }

    private fun accounting(teamId: String): JSONObject {
        val list = items.values.filter { it.teamId == teamId && it.type != "none" }
        val income = list.filter { it.type == "income" }.sumOf { it.cents }
        val expense = list.filter { it.type == "expense" }.sumOf { it.cents }
        return JSONObject().put("summary", JSONObject().put("incomeCents", income).put("expenseCents", expense)
            .put("netCents", income - expense).put("recordCount", list.size).put("currency", "CNY"))
    }

    // ---- categories and the role catalog ----

    private fun team(teamId: String) = teams.getOrPut(teamId) {
        Team().apply {
            ScheduleRoles.all.forEach { role ->
                role.categories.forEach { tags[it.categoryId] = Tag(it.categoryId, it.name, it.color, true) }
                roles += Role(role.id, role.name, role.categories.map { it.categoryId }.toMutableList(), role.commonCategoryIds)
            }
        }
    }

    /** The team's tag, or the system one (legacy ids resolved, unknown ones as 其他) for old data. */
    private fun tag(teamId: String, id: String) = team(teamId).tags[id]
        ?: ScheduleRoles.category(id).let { Tag(it.categoryId, it.name, it.color, true) }

    private fun json(tag: Tag) = JSONObject().put("categoryId", tag.id).put("name", tag.name).put("color", tag.color).put("system", tag.system)

    private fun catalog(userId: String, teamId: String): JSONObject {
        val t = team(teamId)
        // Every member may manage the catalog ("团队所有成员均可编辑").
        return JSONObject().put("revision", t.revision).put("canManage", directory.role(teamId, userId) != null)
            .putOpt("lastRoleId", t.lastRole[userId])
            .put("categories", JSONArray(t.tags.values.filter { !it.deleted }.map(::json)))
            .put("roles", JSONArray(t.roles.map { role ->
                JSONObject().put("id", role.id).put("name", role.name)
                    .put("categories", JSONArray(role.tagIds.map { json(t.tags.getValue(it)) }))
                    .put("commonCategoryIds", JSONArray(role.common))
            }))
    }

    private fun ownTag(userId: String, body: JSONObject): Pair<Team, Tag> {
        val t = team(member(userId, body))
        val tag = t.tags[body.text("categoryId")]?.takeIf { !it.deleted } ?: throw notFound("分类不存在")
        if (tag.system) throw FunctionException("FORBIDDEN", "系统分类不可修改")
        return t to tag
    }

    private fun editCatalog(userId: String, body: JSONObject): JSONObject {
        val teamId = member(userId, body)
        val t = team(teamId)
        // The first history import of a picker is sent without a revision; every other edit names one.
        if (!body.isNull("revision") && body.optInt("revision") != t.revision) {
            throw FunctionException("REVISION_CONFLICT", "角色标签已被其他成员修改，请刷新后重试")
        }
        val role by lazy { t.roles.firstOrNull { it.id == body.text("roleId") } ?: throw notFound("角色不存在") }
        val tag by lazy { t.tags[body.text("categoryId")]?.takeIf { it.id in role.tagIds } ?: throw notFound("标签不存在") }
        fun release(ids: List<String>) = ids.forEach { id -> t.tags.getValue(id).let { if (!it.system && t.roles.none { r -> id in r.tagIds }) it.deleted = true } }
        fun tagName(except: String?) = name(body, 4, "标签名称须为1至4个字").also { name ->
            if (role.tagIds.any { it != except && t.tags.getValue(it).name == name }) throw FunctionException("CONFLICT", "标签名称已存在")
        }
        when (body.text("operation")) {
            "importHistory" -> {
                // Brings the team's tags used by its schedules and held by no role into this role.
                t.lastRole[userId] = role.id
                val used = items.values.filter { it.teamId == teamId }.map { it.categoryId }.toSet()
                val loose = t.tags.values.filter { !it.deleted && it.id in used && t.roles.none { r -> it.id in r.tagIds } }
                if (loose.isEmpty()) return catalog(userId, teamId)
                role.tagIds += loose.map { it.id }
            }
            "createRole" -> {
                val name = name(body, 12, "角色名称须为1至12个字")
                if (t.roles.any { it.name == name }) throw FunctionException("CONFLICT", "角色名称已存在")
                // A new role starts with the common tags every role has.
                val common = COMMON.map { Tag(hex(), it, DEFAULT_COLOR, false).also { tag -> t.tags[tag.id] = tag }.id }
                t.roles += Role("role-" + hex().take(12), name, common.toMutableList(), common)
            }
            "deleteRole" -> {
                if (t.roles.size == 1) throw invalid("至少保留一个角色")
                t.roles.remove(role)
                t.lastRole.values.removeAll { it == role.id }
                release(role.tagIds)
            }
            "createTag" -> Tag(hex(), tagName(null), color(body), false).let { t.tags[it.id] = it; role.tagIds += it.id }
            "updateTag" -> {
                val name = tagName(tag.id)
                // Common tags keep their names; their colour can change.
                if (tag.id !in role.common) tag.name = name
                tag.color = color(body)
            }
            "deleteTag" -> {
                if (tag.id in role.common) throw invalid("通用标签不可删除")
                role.tagIds.remove(tag.id)
                release(listOf(tag.id))
            }
            "reorderTags" -> {
                val array = body.optJSONArray("categoryIds")
                val ids = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }
                if (ids.sorted() != role.tagIds.sorted()) throw FunctionException("CONFLICT", "标签已变更，请刷新后重试")
                role.tagIds.clear(); role.tagIds += ids
            }
            else -> throw invalid("不支持的角色标签操作")
        }
        t.revision++
        return catalog(userId, teamId)
    }

    // ---- notices, SMS quota and devices ----

    /** Makes the notices whose time has come: one per reminder offset and member of the team. */
    private fun deliver() {
        val now = Instant.now()
        for (item in items.values) {
            val reminder = item.reminder?.takeIf { it.optBoolean("enabled") } ?: continue
            val start = item.startAt ?: item.startDate.atStartOfDay(ZONE).toInstant()
            val offsets = reminder.getJSONArray("offsets")
            for (offset in (0 until offsets.length()).map { offsets.getInt(it) }) {
                if (start.minusSeconds(offset * 60L) > now) continue
                for (member in directory.memberIds(item.teamId)) {
                    if (!delivered.add("$member|${item.id}|$offset|$start")) continue
                    // A medium reminder also goes out by SMS while the member's free quota lasts.
                    val sms = reminder.optString("intensity") == "medium"
                    val prompt = sms && smsUsed.getOrDefault(member, 0) >= SMS_FREE
                    // No SMS is sent here: only the member's count in smsUsed goes up, which the
                    // quota reply and the membership prompt then read.
                    if (sms && !prompt) smsUsed.merge(member, 1, Int::plus)
                    val time = if (item.allDay) "${item.startDate} 全天" else "${DAY.format(start)} ${timeLabel(item)}"
                    val body = listOf(OFFSET_LABELS.getValue(offset), time, item.location).filter { it.isNotBlank() }.joinToString(" · ")
                    notices += Notice(hex(), member, item.teamId, item.id, item.title, body, prompt, now.toString())
                }
            }
        }
    }

    private fun visibleNotices(userId: String) =
        notices.filter { it.userId == userId && directory.role(it.teamId, userId) != null }.asReversed()

    /** For the harness: the push tokens of the devices registered now. */
    @Synchronized
    fun deviceTokens(): List<String> = devices.map { it.token }

    private fun registerDevice(userId: String, body: JSONObject): JSONObject {
        val provider = body.text("provider"); val environment = body.text("environment"); val token = body.text("token")
        if (provider.isBlank() || environment.isBlank() || token.isBlank()) throw invalid("推送设备信息不完整")
        // One device per token: a token registered again (by this or another account) keeps its id.
        val device = devices.firstOrNull { it.provider == provider && it.token == token }
            ?: Device(hex(), userId, provider, environment, token).also { devices += it }
        device.userId = userId
        return JSONObject().put("deviceId", device.id)
    }

    // ---- helpers ----

    private fun member(userId: String, body: JSONObject): String = body.text("teamId").also {
        directory.role(it, userId) ?: throw FunctionException("FORBIDDEN", "你不是该团队成员，无法查看")
    }

    private fun item(userId: String, body: JSONObject): Item {
        val teamId = member(userId, body)
        return items[body.text("scheduleId")]?.takeIf { it.teamId == teamId } ?: throw notFound()
    }

    private fun editable(userId: String, body: JSONObject) = item(userId, body).also { if (!mayEdit(userId, it)) throw forbidden() }

    /** Creator and team admins may edit and delete a schedule. */
    private fun mayEdit(userId: String, item: Item) = item.creatorId == userId || directory.role(item.teamId, userId) == "admin"

    private fun limited(body: JSONObject, key: String, max: Int, message: String) =
        body.text(key).trim().also { if (it.codePointCount(0, it.length) > max) throw invalid(message) }

    private fun name(body: JSONObject, max: Int, message: String) =
        body.text("name").trim().also { if (it.codePointCount(0, it.length) !in 1..max) throw invalid(message) }

    private fun color(body: JSONObject) =
        body.text("color").takeIf { Regex("#[0-9A-Fa-f]{6}").matches(it) }?.uppercase() ?: throw invalid("颜色无效")

    private fun instant(body: JSONObject, key: String) = runCatching { Instant.parse(body.text(key)) }.getOrElse { throw invalid("时间格式无效") }
    private fun date(body: JSONObject, key: String) = runCatching { LocalDate.parse(body.text(key)) }.getOrElse { throw invalid("日期格式无效") }

    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)
    private fun hex() = UUID.randomUUID().toString().replace("-", "")
    private fun invalid(message: String) = FunctionException("INVALID_ARGUMENT", message)
    private fun notFound(message: String = "行程不存在或已删除") = FunctionException("NOT_FOUND", message)
    private fun forbidden() = FunctionException("FORBIDDEN", "无权限操作！")

    private companion object {
        const val SMS_FREE = 500
        const val DEFAULT_COLOR = "#2F7D62"
        val COMMON = listOf("学习", "运动", "会议", "其他")
        val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZONE)
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZONE)
        val OFFSET_LABELS = mapOf(0 to "开始时", 5 to "提前5分钟", 10 to "提前10分钟", 30 to "提前30分钟", 60 to "提前1小时", 120 to "提前2小时", 1440 to "提前1天")
        val OFFSETS = OFFSET_LABELS.keys
    }
}
