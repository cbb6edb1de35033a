package cn.zenrirex.app.core

/**
 * 用户展示信息：昵称、头像文件 ID 与脱敏后的手机号。
 */
data class UserDisplay(
    val nickname: String,
    val avatarFileId: String,
    val maskedPhone: String,
)
