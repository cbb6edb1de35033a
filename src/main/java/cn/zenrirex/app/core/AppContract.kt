/*
 * Gathers app-wide constants: gateway endpoints, schedule defaults, user-facing notices and copy,
 * and field length limits. GATEWAY is computed on each access, so a system property set before a
 * call takes effect for that call.
 */
package cn.zenrirex.app.core

object AppContract {
    const val APP_NAME = "敲档期"
    const val VERSION = "1.0.137"
    /**
     * Host embeds ENVIRONMENT_ID; change both together.
     * The JVM system property cn.zenrirex.gateway overrides it at run time.
     */
    val GATEWAY: String get() = System.getProperty("cn.zenrirex.gateway")
        ?: "https://YOUR_ENVIRONMENT_ID.api.tcloudbasegateway.com"
    const val PUBLIC_WEB_BASE = "https://app.example"
    const val ENVIRONMENT_ID = "YOUR_ENVIRONMENT_ID"
    /**
     * Pairs with SCHEDULE_DURATION_NOTICE, whose text states a one-hour default end time; change
     * both together.
     */
    const val DEFAULT_SCHEDULE_DURATION_MINUTES = 60
    const val DEFAULT_SCHEDULE_ALL_DAY = false
    const val SCHEDULE_DURATION_NOTICE = "结束时间默认比开始时间晚 1 小时；同一时间可记录多条行程。"
    const val ACCOUNT_RETENTION_NOTICE =
        "账号存续期间保存提供服务所需的信息。退出登录不会删除云端数据。本客户端不提供账号注销功能；如需账号服务，请通过产品支持渠道联系我们。"
    const val ACCOUNT_RIGHTS_NOTICE =
        "你可以查看和修改昵称、头像及业务内容，也可以退出登录。如需账号服务，请通过产品支持渠道联系我们。"
    const val COUNTRY_CODE = "+86"
    /**
     * Reuses the category list held by ScheduleRoles rather than defining a separate one.
     */
    val systemCategories = ScheduleRoles.categories

    object Copy {
        const val LOGIN_TITLE = "手机号登录"
        const val LOGIN_DESCRIPTION = "手机号用于注册、登录、识别账号身份及保障账号安全。验证码由云开发认证服务发送。"
        const val LOGIN_CARD = "使用手机号登录"
        const val EXAMPLE_BADGE = "示例数据，仅用于功能体验"
        const val INVITATION_RULE = "邀请7天内有效，最多可由5名成员加入；同一账号重复加入不会重复占用名额。"
    }

    /**
     * Maximum lengths for the named user-entered text fields.
     */
    object Limits {
        const val NICKNAME = 20
        const val TITLE = 30
        const val CITY = 30
        const val LOCATION = 100
        const val TEAM_NAME = 30
        const val CATEGORY = 12
        const val NOTE = 200
    }
}
