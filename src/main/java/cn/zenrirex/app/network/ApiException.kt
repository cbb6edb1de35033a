/*
 * Exception with a string error code and a retryable flag that defaults to false.
 */
package cn.zenrirex.app.network

class ApiException(
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
) : Exception(message)
