/*
 * Holds one team activity log entry: its type, actor, target, summary, reason code and creation
 * time.
 */
package cn.zenrirex.app.core

data class TeamLog(
    val type: String,
    val actorNickname: String,
    val targetNickname: String,
    val summary: String,
    val reasonCode: String,
    val createdAt: String
)
