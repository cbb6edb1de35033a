package cn.zenrirex.app

import org.junit.Test

class AccountJobsTest : AppTest() {
    @Test fun startWithoutConsentOrTokenShowsGuestFeatures() {
        launch()
        see("团队月历")
        see("记账统计")
        see("登录")
    }

    @Test fun smsLoginOfNewNumberReachesProfileAndWrongCodeShowsServerMessage() {
        launch()
        tap("登录")
        acceptPrivacy()
        type("手机号", "13800000000")
        tap("获取验证码")
        see("秒后重发", substring = true)
        type("短信验证码", if (server.lastCode("13800000000") == "000000") "111111" else "000000")
        tap("登录")
        see("验证码错误", substring = true)
        type("短信验证码", server.lastCode("13800000000")!!)
        tap("登录")
        see("设置昵称后即可使用团队档期")
    }
}
