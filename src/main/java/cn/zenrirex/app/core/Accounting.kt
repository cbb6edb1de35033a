/*
 * Holds one accounting entry in cents; totalIncomeCents defaults to amountCents only for income
 * entries, otherwise zero.
 */
package cn.zenrirex.app.core

data class Accounting(
    val type: AccountingType,
    val amountCents: Long,
    val currency: String = "CNY",
    val totalIncomeCents: Long = if (type == AccountingType.income) amountCents else 0L,
    val receivedIncomeCents: Long = 0L,
    val receiptStatus: String = "unpaid",
    val incomeRevision: Int = 0,
    val historicalNote: String = "",
)
