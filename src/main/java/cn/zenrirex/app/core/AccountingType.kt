/*
 * Entry kinds with display labels; only income makes Accounting default totalIncomeCents to
 * amountCents.
 */
package cn.zenrirex.app.core

enum class AccountingType(val label: String) {
    none("不记账"),
    income("收入"),
    expense("支出"),
}
