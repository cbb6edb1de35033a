package cn.zenrirex.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.ScheduleRole
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Moves a category from one position to another and sends the new order as "reorderTags".
private fun rolePickerReorder(
    categories: List<Category>,
    enabled: Boolean,
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    selectedCategoryIndex: MutableState<Int?>,
    statusText: MutableState<String>,
    graphRequest: suspend (String, JSONObject) -> JSONObject,
    category: Category,
    selectedRoleId: MutableState<String>,
    roles: MutableState<List<ScheduleRole>>,
    currentCategoryId: State<String>,
    onSelectedState: State<(String) -> Unit>,
    from: Int,
    to: Int
) {
    // Equal indices are skipped, so no request is sent for a no-op move; out-of-range indices
    // would make removeAt or add throw.
    if (from != to && from >= 0 && from < categories.size && to >= 0 && to < categories.size) {
        val ids = categories.map { it.categoryId }.toMutableList()
        // The insert index is read against the list after removal, which gives the item its final
        // position: [a,b,c,d] with from 0 and to 2 becomes [b,c,a] then [b,c,a,d].
        ids.add(to, ids.removeAt(from))
        val payload = JSONObject().put("categoryIds", JSONArray(ids))
        rolePickerChange(
            enabled, scope, importing, busy, selectedCategoryIndex, statusText, graphRequest, category,
            selectedRoleId, roles, currentCategoryId, onSelectedState, "reorderTags", payload
        )
    }
}

// Dropdown content: one item per role to import its history, plus the "manage roles" entry.
@Composable
private fun ColumnScope.RoleMenuItems(
    enabled: Boolean,
    roles: MutableState<List<ScheduleRole>>,
    scope: CoroutineScope,
    graphRequest: suspend (String, JSONObject) -> JSONObject,
    category: Category,
    currentCategoryId: State<String>,
    onSelectedState: State<(String) -> Unit>,
    roleMenuExpanded: MutableState<Boolean>,
    selectedRoleId: MutableState<String>,
    importing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    selectedCategoryIndex: MutableState<Int?>,
    statusText: MutableState<String>,
    hasHistory: MutableState<Boolean>,
    mode: MutableState<String>
) {
    for (role in readRoles(roles)) {
        DropdownMenuItem(
            text = { Text(role.name) },
            onClick = {
                writeMenuExpanded(roleMenuExpanded, false)
                val payload = JSONObject().put("roleId", role.id)
                rolePickerChange(
                    enabled, scope, importing, busy, selectedCategoryIndex, statusText, graphRequest, category,
                    selectedRoleId, roles, currentCategoryId, onSelectedState, "importHistory", payload
                ) {
                    writeSelectedRoleId(selectedRoleId, role.id)
                    val onSelected = readOnSelected(onSelectedState)
                    // After importing, select the role's "\u5176\u4ed6" (other) category, if it has one.
                    val otherCategoryId = readRoles(roles)
                        .firstOrNull { it.id == role.id }
                        ?.categories
                        ?.firstOrNull { it.name == "\u5176\u4ed6" }
                        ?.categoryId
                    // Falls back to an empty id when the role has no matching category.
                    onSelected(otherCategoryId ?: "")
                }
            }
        )
    }
    // The entry stays disabled unless history exists, no request is running and a category is
    // selected.
    val manageEnabled = enabled && readHasHistory(hasHistory) && !readBusy(busy) &&
        readSelectedCategoryIndex(selectedCategoryIndex) != null
    DropdownMenuItem(
        text = { Text("\u7ba1\u7406\u89d2\u8272") },
        onClick = {
            writeMenuExpanded(roleMenuExpanded, false)
            writeMode(mode, "roles")
        },
        enabled = manageEnabled
    )
}

private fun rolePickerSelectCategory(category: Category, onSelectedState: State<(String) -> Unit>) {
    readOnSelected(onSelectedState)(category.categoryId)
}

@Composable
private fun RolePickerTitle(role: ScheduleRole?, mode: MutableState<String>) {
    // In "roles" mode the fixed manage label is shown; otherwise a null role leaves only the
    // suffix.
    val title = if (readMode(mode) == "roles") {
        "\u7ba1\u7406\u89d2\u8272"
    } else {
        (role?.name ?: "") + "\u6807\u7b7e"
    }
    Text(title)
}
