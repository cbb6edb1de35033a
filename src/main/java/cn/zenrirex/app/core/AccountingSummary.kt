/*
 * Totals income, expense and net cents over recordCount entries in one currency.
 */
package cn.zenrirex.app.core

data class AccountingSummary(
    val incomeCents: Long,
    val expenseCents: Long,
    val netCents: Long,
    val recordCount: Int,
    val currency: String,
)
