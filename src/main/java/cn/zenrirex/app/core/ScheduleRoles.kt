/*
 * Defines a fixed catalog of schedule roles, each owning an ordered list of categories (an id, a
 * display name, a hex color and a boolean flag) plus a subset of ids marked as common. Lookups run
 * one way. A stored category id is first rewritten through the legacy map, then matched in the
 * flattened category list, and role() finds the role that owns the resolved category. Every value
 * is a read-only val built once when the object initializes, and no state changes afterwards.
 * Because legacy is declared after all and categories, category() and role() must not be called
 * from those initializers.
 */
package cn.zenrirex.app.core

object ScheduleRoles {
    /**
     * Order matters. categories is flattened in this order, and category() falls back to
     * categories.last(). That fallback is system-other only while the general role stays last and
     * system-other stays its final entry. Category ids must stay unique across all roles, because
     * role() returns the first role that holds the resolved id. Every commonCategoryIds entry
     * names a category of the same role.
     */
    val all: List<ScheduleRole> = listOf(
        ScheduleRole(
            id = "musician",
            name = "音乐人",
            categories = listOf(
                Category("system-musician-a", "商演", "#7C3AED", true),
                Category("system-musician-b", "演唱", "#7C3AED", true),
                Category("system-musician-c", "音乐节", "#7C3AED", true),
                Category("system-musician-d", "录棚", "#7C3AED", true),
                Category("system-musician-e", "MV", "#7C3AED", true),
                Category("system-musician-f", "排练", "#7C3AED", true),
                Category("system-musician-g", "录综", "#7C3AED", true),
                Category("system-musician-h", "见面会", "#7C3AED", true),
                Category("system-musician-i", "洽谈", "#7C3AED", true),
                Category("system-musician-j", "通告", "#7C3AED", true),
                Category("system-musician-other", "其他", "#7C3AED", true),
                Category("system-musician-study", "学习", "#7C3AED", true),
                Category("system-musician-exercise", "运动", "#7C3AED", true),
                Category("system-musician-meeting", "会议", "#7C3AED", true)
            ),
            commonCategoryIds = listOf("system-musician-study", "system-musician-exercise", "system-musician-meeting", "system-musician-other")
        ),
        ScheduleRole(
            id = "actor",
            name = "演员",
            categories = listOf(
                Category("system-actor-a", "拍戏", "#2563EB", true),
                Category("system-actor-b", "短剧", "#2563EB", true),
                Category("system-actor-c", "定妆", "#2563EB", true),
                Category("system-actor-d", "广告", "#2563EB", true),
                Category("system-actor-e", "录综", "#2563EB", true),
                Category("system-actor-f", "试镜", "#2563EB", true),
                Category("system-actor-g", "围读", "#2563EB", true),
                Category("system-actor-h", "彩排", "#2563EB", true),
                Category("system-actor-i", "路演", "#2563EB", true),
                Category("system-actor-j", "通告", "#2563EB", true),
                Category("system-actor-study", "学习", "#2563EB", true),
                Category("system-actor-exercise", "运动", "#2563EB", true),
                Category("system-actor-meeting", "会议", "#2563EB", true),
                Category("system-actor-other", "其他", "#2563EB", true)
            ),
            commonCategoryIds = listOf("system-actor-study", "system-actor-exercise", "system-actor-meeting", "system-actor-other")
        ),
        ScheduleRole(
            id = "host",
            name = "主持人",
            categories = listOf(
                Category("system-host-a", "商演", "#DB2777", true),
                Category("system-host-b", "婚礼", "#DB2777", true),
                Category("system-host-c", "晚会", "#DB2777", true),
                Category("system-host-d", "录播", "#DB2777", true),
                Category("system-host-e", "访谈", "#DB2777", true),
                Category("system-host-f", "通告", "#DB2777", true),
                Category("system-host-g", "串场", "#DB2777", true),
                Category("system-host-h", "彩排", "#DB2777", true),
                Category("system-host-i", "对接", "#DB2777", true),
                Category("system-host-j", "踩点", "#DB2777", true),
                Category("system-host-study", "学习", "#DB2777", true),
                Category("system-host-exercise", "运动", "#DB2777", true),
                Category("system-host-meeting", "会议", "#DB2777", true),
                Category("system-host-other", "其他", "#DB2777", true)
            ),
            commonCategoryIds = listOf("system-host-study", "system-host-exercise", "system-host-meeting", "system-host-other")
        ),
        ScheduleRole(
            id = "photographer",
            name = "摄影师",
            categories = listOf(
                Category("system-photographer-a", "商拍", "#0891B2", true),
                Category("system-photographer-b", "婚拍", "#0891B2", true),
                Category("system-photographer-c", "写真", "#0891B2", true),
                Category("system-photographer-d", "短视频", "#0891B2", true),
                Category("system-photographer-e", "广告", "#0891B2", true),
                Category("system-photographer-f", "纪实", "#0891B2", true),
                Category("system-photographer-g", "踩点", "#0891B2", true),
                Category("system-photographer-h", "修图", "#0891B2", true),
                Category("system-photographer-i", "剪辑", "#0891B2", true),
                Category("system-photographer-j", "交片", "#0891B2", true),
                Category("system-photographer-study", "学习", "#0891B2", true),
                Category("system-photographer-exercise", "运动", "#0891B2", true),
                Category("system-photographer-meeting", "会议", "#0891B2", true),
                Category("system-photographer-other", "其他", "#0891B2", true)
            ),
            commonCategoryIds = listOf("system-photographer-study", "system-photographer-exercise", "system-photographer-meeting", "system-photographer-other")
        ),
        ScheduleRole(
            id = "venue",
            name = "场馆",
            categories = listOf(
                Category("system-venue-a", "演出", "#B45309", true),
                Category("system-venue-b", "赛事", "#B45309", true),
                Category("system-venue-c", "彩排", "#B45309", true),
                Category("system-venue-d", "调试", "#B45309", true),
                Category("system-venue-e", "搭建", "#B45309", true),
                Category("system-venue-f", "接待", "#B45309", true),
                Category("system-venue-g", "对接", "#B45309", true),
                Category("system-venue-h", "布展", "#B45309", true),
                Category("system-venue-i", "检修", "#B45309", true),
                Category("system-venue-study", "学习", "#B45309", true),
                Category("system-venue-exercise", "运动", "#B45309", true),
                Category("system-venue-meeting", "会议", "#B45309", true),
                Category("system-venue-other", "其他", "#B45309", true)
            ),
            commonCategoryIds = listOf("system-venue-study", "system-venue-exercise", "system-venue-meeting", "system-venue-other")
        ),
        ScheduleRole(
            id = "model",
            name = "模特礼仪",
            categories = listOf(
                Category("system-model-a", "走秀", "#C026D3", true),
                Category("system-model-b", "平面", "#C026D3", true),
                Category("system-model-c", "视频", "#C026D3", true),
                Category("system-model-d", "展会", "#C026D3", true),
                Category("system-model-e", "试镜", "#C026D3", true),
                Category("system-model-study", "学习", "#C026D3", true),
                Category("system-model-exercise", "运动", "#C026D3", true),
                Category("system-model-meeting", "会议", "#C026D3", true),
                Category("system-model-other", "其他", "#C026D3", true)
            ),
            commonCategoryIds = listOf("system-model-study", "system-model-exercise", "system-model-meeting", "system-model-other")
        ),
        ScheduleRole(
            id = "makeup",
            name = "化妆师",
            categories = listOf(
                Category("system-makeup-a", "化妆", "#E879F9", true),
                Category("system-makeup-b", "跟妆", "#E879F9", true),
                Category("system-makeup-c", "商妆", "#E879F9", true),
                Category("system-makeup-d", "试妆", "#E879F9", true),
                Category("system-makeup-e", "剧组妆", "#E879F9", true),
                Category("system-makeup-f", "生活妆", "#E879F9", true),
                Category("system-makeup-g", "舞台妆", "#E879F9", true),
                Category("system-makeup-study", "学习", "#E879F9", true),
                Category("system-makeup-exercise", "运动", "#E879F9", true),
                Category("system-makeup-meeting", "会议", "#E879F9", true),
                Category("system-makeup-other", "其他", "#E879F9", true)
            ),
            commonCategoryIds = listOf("system-makeup-study", "system-makeup-exercise", "system-makeup-meeting", "system-makeup-other")
        ),
        ScheduleRole(
            id = "general",
            name = "通用角色",
            categories = listOf(
                Category("system-work", "工作", "#2F7D62", true),
                Category("system-meeting", "会议", "#2F7D62", true),
                Category("system-study", "学习", "#2F7D62", true),
                Category("system-exercise", "运动", "#2F7D62", true),
                Category("system-meal", "饭局", "#2F7D62", true),
                Category("system-rest", "休息", "#2F7D62", true),
                Category("system-other", "其他", "#2F7D62", true)
            ),
            commonCategoryIds = listOf("system-study", "system-exercise", "system-meeting", "system-other")
        )
    )

    /**
     * Concatenates each role's categories in the order of all, so the musician entries come first
     * and the general role's seven entries come last. With the current lists that is
     * 14+14+14+14+13+9+11+7 = 96 categories, and categories.last() is system-other. Both
     * category() and role() search this list from the front, so if an id ever appeared twice, the
     * earlier role's entry would win. The same display names recur in several roles, but each id
     * carries its role's prefix, so lookups stay distinct.
     */
    val categories: List<Category> = all.flatMap { it.categories }

    // Resolves legacy ids first; unknown ids fall back to the last category.
    fun category(id: String): Category = categories.firstOrNull { it.categoryId == (legacy[id] ?: id) } ?: categories.last()

    /**
     * Finds the role whose categories contain the id that category(id) resolves to, so legacy and
     * unknown ids are mapped before the search. Because category() always returns an element of
     * categories, and categories is built from all, first() always finds a match. For example,
     * role("system-makeup") maps to system-makeup-a and returns the makeup role, and
     * role("system-travel") maps to system-other and returns general. An id found in neither the
     * legacy map nor the list also resolves to system-other and returns general. category(id) sits
     * inside the lambda, so it is evaluated again for each category compared until a match is
     * found.
     */
    fun role(id: String): ScheduleRole = all.first { role -> role.categories.any { it.categoryId == category(id).categoryId } }

    // Maps old category ids to their current replacements.
    private val legacy = mapOf(
        "system-performance" to "system-venue-a",
        "system-shooting" to "system-work",
        "system-production-shoot" to "system-actor-a",
        "system-rehearsal" to "system-work",
        "system-makeup" to "system-makeup-a",
        "system-look-setting" to "system-actor-c",
        "system-business" to "system-work",
        "system-travel" to "system-other",
        "system-life" to "system-other"
    )
}
