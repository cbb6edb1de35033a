/*
 * Lists the two team roles, each paired with a Chinese label string.
 */
package cn.zenrirex.app.core

enum class TeamRole(val label: String) {
    admin("管理员"),
    member("成员");
}
