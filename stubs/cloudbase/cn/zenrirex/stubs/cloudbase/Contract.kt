// Stand-in for the CloudBase back end (not the real service): the contract between the replacement
// server's parts. The server answers the app's cloud functions from memory on 127.0.0.1.
package cn.zenrirex.stubs.cloudbase

import org.json.JSONObject

/** A business error: answered as {"result":{"success":false,"error":{"code","message","retryable"}}}. */
class FunctionException(val code: String, message: String, val retryable: Boolean = false) : Exception(message)

/** What the schedule function needs to know of accounts and teams (implemented by the team part). */
interface TeamDirectory {
    /** "admin" or "member" when the user belongs to the team, else null. */
    fun role(teamId: String, userId: String): String?
    /** The user ids of the team's members. */
    fun memberIds(teamId: String): List<String>
    fun nickname(userId: String): String
}

/** One cloud function: takes the caller's user id, the action and the body, returns the "data" object. */
fun interface CloudFunction {
    fun handle(userId: String, action: String, body: JSONObject): JSONObject
}
