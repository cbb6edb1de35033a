/*
 * Exposes the state's roleCatalogRequest as a suspending function taking an action and cached
 * level JSON.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState
import org.json.JSONObject

private class RoleCatalogRequest(private val state: AppState) : suspend (String, JSONObject) -> JSONObject {
    override suspend fun invoke(action: String, cachedLevel: JSONObject) =
        state.roleCatalogRequest(action, cachedLevel)
}
