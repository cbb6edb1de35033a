/*
 * Holds the state helpers and actions behind a Compose role and tag picker whose catalog lives on
 * a remote service. Callers keep the state in MutableState holders, and the one-line readers and
 * writers here are the only way these functions touch it. Every catalog edit builds a JSONObject
 * payload and goes through submitRoleChange. That function guards on busy, saving and revision,
 * calls the remote function on a coroutine, and rebuilds roles and revision from the reply with
 * applyRoleCatalog. It then runs an action-specific callback and repairs the selected role and
 * category. The colour dialog keeps one packed RGB int and edits it one 8-bit channel at a time.
 */
package cn.zenrirex.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.ScheduleRole
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the shared role list; submitRoleChange, the menu and the validity check all read roles
 * through this so they see the latest applied catalog.
 */
internal fun roleList(state: MutableState<List<ScheduleRole>>) =
  state.value

private fun roleIdOf(state: MutableState<String>) =
  state.value

private fun revisionOf(state: MutableState<Int?>) =
  state.value

private fun isLoading(state: MutableState<Boolean>) =
  state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun errorMessageOf(state: MutableState<String>) =
  state.value

private fun isBusy(state: MutableState<Boolean>) =
  state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun isSaving(state: MutableState<Boolean>) =
  state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isCatalogLoaded(state: MutableState<Boolean>) =
  state.value

private fun setCatalogLoaded(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun loadRequestOf(state: MutableIntState) =
  state.intValue

internal fun draftOf(state: MutableState<String>) =
  state.value

internal fun isPending(state: MutableState<Boolean>) =
  state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun nameOf(state: MutableState<String>) =
  state.value

internal fun manageModeOf(state: MutableState<String>) =
  state.value

private fun colorOf(state: MutableState<String>) =
  state.value

private fun iconOf(state: MutableState<String>) =
  state.value

internal fun isDialogOpen(state: MutableState<Boolean>) =
  state.value

internal fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun selectedCategoryOf(state: MutableState<Category?>) =
  state.value

internal fun isRoleFormOpen(state: MutableState<Boolean>) =
  state.value

internal fun setRoleFormOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun searchTextOf(state: MutableState<String>) =
  state.value

// Reports true only when the catalog is loaded, some role owns the category and nothing is pending.
private fun reportRoleSelectionValid(
    callback: State<(Boolean) -> Unit>,
    catalogLoaded: MutableState<Boolean>,
    roles: MutableState<List<ScheduleRole>>,
    controller: Category?,
    categoryId: String,
    saving: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    draft: MutableState<String>
) {
  // The callback is read from its State at call time, so the latest lambda passed in by the caller
  // is the one reported to.
  val report = currentOnBusyChange(callback)
  // The saving, busy and draft checks sit inside the any, so an empty role list reports false even
  // when nothing is pending. When the controller's category id equals categoryId, every role
  // matches the first clause.
  report(
      isCatalogLoaded(catalogLoaded) &&
          roleList(roles).any { role ->
            (role.categories.any { it.categoryId == categoryId } ||
                controller?.categoryId == categoryId) &&
                !isSaving(saving) &&
                !isBusy(busy) &&
                draftOf(draft).isEmpty()
          }
  )
}

internal fun applyRoleCatalog(
    revisionState: MutableState<Int?>,
    rolesState: MutableState<List<ScheduleRole>>,
    payload: JSONObject
) {
  // The revision is kept only when the reply has canManage true and a revision key; otherwise it
  // becomes null, which makes submitRoleChange return at once and disables the manage entry in
  // RoleMenuItems.
  setEditingIndex(
      revisionState,
      if (payload.optBoolean("canManage") && payload.has("revision")) payload.getInt("revision")
      else null
  )
  // If the reply has no roles array, the current role list is left as it was and only the revision
  // changes.
  payload.optJSONArray("roles")?.let { array ->
    setRoles(
        rolesState,
        (0 until array.length()).map { roleIndex ->
          val role = array.getJSONObject(roleIndex)
          // getJSONArray and getString throw JSONException when a key is missing; inside
          // submitRoleChange that lands in the generic catch and its message becomes the error
          // text.
          val categoryArray = role.getJSONArray("categories")
          ScheduleRole(
              id = role.getString("id"),
              name = role.getString("name"),
              categories = (0 until categoryArray.length()).map { categoryIndex ->
                val category = categoryArray.getJSONObject(categoryIndex)
                // optBoolean makes a missing system flag false, and a missing commonCategoryIds
                // array becomes an empty list below.
                Category(
                    categoryId = category.getString("categoryId"),
                    name = category.getString("name"),
                    color = category.getString("color"),
                    system = category.optBoolean("system")
                )
              },
              commonCategoryIds = role.optJSONArray("commonCategoryIds")?.let { ids ->
                (0 until ids.length()).map { ids.getString(it) }
              }.orEmpty()
          )
        }
    )
  }
}

// Sends a catalog edit, applies the returned catalog and repairs the role and category selection.
internal fun submitRoleChange(
    allowed: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    revision: MutableState<Int?>,
    error: MutableState<String>,
    callFunction: suspend (String, JSONObject) -> JSONObject,
    selectedCategory: Category?,
    roleId: MutableState<String>,
    roles: MutableState<List<ScheduleRole>>,
    controllerId: State<String>,
    selectCategory: State<(String) -> Unit>,
    operation: String,
    payload: JSONObject = JSONObject(),
    afterApply: () -> Unit = {}
) {
  // Any of these guards drops the request silently: already busy, already saving, not allowed, or
  // no revision yet from applyRoleCatalog.
  if (isBusy(busy) || isSaving(saving) || !allowed || revisionOf(revision) == null) return
  // Busy is set before the coroutine starts, so a second tap in the same frame hits the guard
  // above instead of sending a duplicate edit.
  setBusy(busy, true)
  setErrorText(error, "")
  scope.launch {
    try {
      // The put calls write into the caller's payload object. roleId keeps a value the caller
      // already put (importHistory puts the clicked role's id), and otherwise falls back to the
      // currently selected role id.
      val result =
          callFunction(
              "editRoleCatalog",
              payload.put("operation", operation)
                  .put("revision", revisionOf(revision))
                  .put("roleId", payload.optString("roleId", roleIdOf(roleId)))
          )
      // The reply replaces revision and roles before any repair, so the checks below see the new
      // catalog.
      applyRoleCatalog(revision, roles, result)
      // afterApply runs only when the call and parsing succeeded; on an exception the dialogs it
      // would close stay open with the error shown.
      afterApply()
      // If the selected role was deleted, selection moves to the first role, or to an empty id
      // when no roles remain.
      if (roleList(roles).none { it.id == roleIdOf(roleId) }) {
        setSelectedRoleId(roleId, roleList(roles).firstOrNull()?.id.orEmpty())
      }
      // Repair runs only when the current selection differs from selectedCategory and no role
      // still owns it. A null selectedCategory always passes the first test. For example, after
      // the current tag is deleted, selection moves to the selected role's category named "其他", or
      // to an empty id if there is none.
      if (selectedCategory?.categoryId != currentSelection(controllerId) &&
          roleList(roles).all { role ->
            role.categories.none { it.categoryId == currentSelection(controllerId) }
          }
      ) {
        currentOnMessage(selectCategory)(
            roleList(roles)
                .firstOrNull { it.id == roleIdOf(roleId) }
                ?.categories
                ?.firstOrNull { it.name == "其他" }
                ?.categoryId
                ?: ""
        )
      }
    } catch (error_: CancellationException) {
      // Cancellation is rethrown so the coroutine ends normally when its scope is cancelled; busy
      // is still cleared by finally.
      throw error_
    } catch (error_: Exception) {
      // The server's exception message is shown when present; otherwise a fixed fallback text is
      // used.
      setErrorText(error, error_.message ?: "保存失败，请刷新后重试")
    } finally {
      setBusy(busy, false)
    }
  }
}

// Moves a category from one position to another and sends the new order as "reorderTags".
internal fun rolePickerReorder(
    categories: List<Category>,
    enabled: Boolean,
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    selectedCategoryIndex: MutableState<Int?>,
    statusText: MutableState<String>,
    graphRequest: suspend (String, JSONObject) -> JSONObject,
    category: Category?,
    selectedRoleId: MutableState<String>,
    roles: MutableState<List<ScheduleRole>>,
    currentCategoryId: State<String>,
    onSelectedState: State<(String) -> Unit>,
    from: Int,
    to: Int
) {
    // Equal or out-of-range positions do nothing, so no request is sent for a drop onto the same
    // slot.
    if (from != to && from >= 0 && from < categories.size && to >= 0 && to < categories.size) {
        val ids = categories.map { it.categoryId }.toMutableList()
        // Removing first and then inserting gives the move; for ids [a, b, c, d] with from 0 and
        // to 2, removeAt yields a, the list becomes [b, c, d], and add puts a at index 2, giving
        // [b, c, a, d].
        ids.add(to, ids.removeAt(from))
        // The full reordered id list is sent, not just the moved id.
        val payload = JSONObject().put("categoryIds", JSONArray(ids))
        submitRoleChange(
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
    // One item per role in the current catalog; clicking any of them sends importHistory with that
    // role's id as the roleId.
    for (role in roleList(roles)) {
        DropdownMenuItem(
            text = { Text(role.name) },
            onClick = {
                setDialogOpen(roleMenuExpanded, false)
                val payload = JSONObject().put("roleId", role.id)
                submitRoleChange(
                    enabled, scope, importing, busy, selectedCategoryIndex, statusText, graphRequest, category,
                    selectedRoleId, roles, currentCategoryId, onSelectedState, "importHistory", payload
                ) {
                    // This runs after the new catalog is applied, so the lookup below searches the
                    // refreshed roles for the imported role.
                    setSelectedRoleId(selectedRoleId, role.id)
                    val onSelected = currentOnMessage(onSelectedState)
                    // After importing, select the role's "\u5176\u4ed6" (other) category, if it has one.
                    val otherCategoryId = roleList(roles)
                        .firstOrNull { it.id == role.id }
                        ?.categories
                        ?.firstOrNull { it.name == "\u5176\u4ed6" }
                        ?.categoryId
                    onSelected(otherCategoryId ?: "")
                }
            }
        )
    }
    // hasHistory is passed as the catalog-loaded flag here; the entry is disabled until a catalog
    // with a non-null revision has been applied and no edit is running.
    val manageEnabled = enabled && isCatalogLoaded(hasHistory) && !isBusy(busy) &&
        revisionOf(selectedCategoryIndex) != null
    DropdownMenuItem(
        text = { Text("\u7ba1\u7406\u89d2\u8272") },
        onClick = {
            setDialogOpen(roleMenuExpanded, false)
            setManageMode(mode, "roles")
        },
        enabled = manageEnabled
    )
}

/**
 * Forwards the category id to the latest selection callback held in the State.
 */
internal fun rolePickerSelectCategory(category: Category, onSelectedState: State<(String) -> Unit>) {
    currentOnMessage(onSelectedState)(category.categoryId)
}

@Composable
private fun RolePickerTitle(role: ScheduleRole?, mode: MutableState<String>) {
    // Manage mode "roles" shows the same label as the manage menu entry; any other mode shows the
    // role name plus a suffix, and only the suffix when no role is given.
    val title = if (manageModeOf(mode) == "roles") {
        "\u7ba1\u7406\u89d2\u8272"
    } else {
        (role?.name ?: "") + "\u6807\u7b7e"
    }
    Text(title)
}

// Dismiss button of the confirmation dialog; clearing the target closes the dialog.
@Composable
@Suppress("LongParameterList")
private fun ConfirmActionButton(
    enabled: Boolean,
    confirmTarget: MutableState<String?>,
    editDialogState: MutableState<Boolean>,
    createDialogState: MutableState<Boolean>,
) {
    // The button is disabled while the edit or create dialog is open, so the confirm target cannot
    // be cleared from under them.
    TextButton(
        onClick = { setConfirmTarget(confirmTarget, "") },
        enabled = enabled && !isDialogOpen(editDialogState) &&
            !isRoleFormOpen(createDialogState),
    ) {
        Text("取消")
    }
}

@Suppress("LongParameterList")
internal fun saveRoleAction(
    roleName: MutableState<String>,
    message: MutableState<String>,
    isRoleDialogVisible: MutableState<Boolean>,
    enabled: Boolean,
    scope: CoroutineScope,
    roles: MutableState<List<ScheduleRole>>,
    selectedRoleId: MutableState<String>,
    editingIndex: MutableState<Int?>,
    onChange: suspend (String, JSONObject) -> JSONObject,
    category: Category?,
    isBusy: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    onBusyChange: State<String>,
    onMessage: State<(String) -> Unit>,
) {
    // Trimming happens before the length check, so a name of only spaces counts as zero characters
    // and is rejected.
    val roleName = roleName.value.trim()
    // Role names must have 1 to 12 characters, counted in code points.
    if (roleName.codePointCount(0, roleName.length) !in 1..12) {
        setErrorText(message, "角色名称须为1至12个字")
        return
    }
    // The role form closes only after a successful reply, through afterApply.
    submitRoleChange(
        enabled,
        scope,
        isBusy,
        isEditing,
        editingIndex,
        message,
        onChange,
        category,
        selectedRoleId,
        roles,
        onBusyChange,
        onMessage,
        "createRole",
        JSONObject().put("name", roleName),
        afterApply = { setRoleFormOpen(isRoleDialogVisible, false) },
    )
}

internal fun confirmDeleteTagAction(
    category: Category,
    selectedCategory: MutableState<Category?>,
) {
    // Stores the category to be deleted; nothing is sent until the delete is confirmed elsewhere.
    setSelectedCategory(selectedCategory, category)
}

@Suppress("LongParameterList")
internal fun saveTagAction(
    tagName: MutableState<String>,
    message: MutableState<String>,
    selectedCategoryId: MutableState<String>,
    tagColorHex: MutableState<String>,
    isTagDialogVisible: MutableState<Boolean>,
    enabled: Boolean,
    scope: CoroutineScope,
    roles: MutableState<List<ScheduleRole>>,
    selectedRoleId: MutableState<String>,
    editingIndex: MutableState<Int?>,
    onChange: suspend (String, JSONObject) -> JSONObject,
    category: Category?,
    isBusy: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    onBusyChange: State<String>,
    onMessage: State<(String) -> Unit>,
) {
    val name = tagName.value.trim()
    // Tag names must have 1 to 4 characters, counted in code points.
    if (name.codePointCount(0, name.length) !in 1..4) {
        setErrorText(message, "标签名称须为1至4个字")
        return
    }
    // An empty selected category id means a new tag; the empty id is still sent as categoryId with
    // createTag.
    val tagToUpdate = selectedCategoryId.value
    val action = if (tagToUpdate.isEmpty()) "createTag" else "updateTag"
    // The tag dialog closes only after a successful reply; a rejected name returns early above and
    // leaves it open.
    submitRoleChange(
        enabled,
        scope,
        isBusy,
        isEditing,
        editingIndex,
        message,
        onChange,
        category,
        selectedRoleId,
        roles,
        onBusyChange,
        onMessage,
        action,
        JSONObject()
            .put("categoryId", tagToUpdate)
            .put("name", name)
            .put("color", tagColorHex.value),
        afterApply = { setDialogOpen(isTagDialogVisible, false) },
    )
}

@Composable
@Suppress("LongParameterList")
internal fun ColorCancelButton(
    colorDialog: MutableState<Boolean>,
) {
    // Closes the colour dialog without writing the picked colour back to the hex state.
    TextButton(
        onClick = { setDialogOpen(colorDialog, false) },
    ) { Text("取消") }
}

@Composable
@Suppress("LongParameterList")
internal fun ColorConfirmButton(
    colorValue: MutableIntState,
    colorHex: MutableState<String>,
    colorDialog: MutableState<Boolean>,
) {
    // The packed int is written as six upper-case hex digits; for example 0x3366CC becomes
    // "#3366CC".
    TextButton(
        onClick = {
            setTagColorHex(colorHex, String.format("#%06X", pickedColor(colorValue)))
            setDialogOpen(colorDialog, false)
        },
    ) { Text("确定") }
}

// Preview of the picked colour, followed by one slider per RGB channel.
@Composable
internal fun ColorSliders(
    colorValue: MutableIntState,
) {
    Column {
        // The picked value holds RGB only; OR-ing 0xFF000000 makes the preview opaque, so 0x3366CC
        // is drawn as 0xFF3366CC.
        Surface(
            modifier = Modifier.fillMaxWidth().height(38.dp),
            shape = CircleShape,
            color = Color(pickedColor(colorValue).toLong() or 0xFF000000L),
        ) {}
        listOf("红色" to 16, "绿色" to 8, "蓝色" to 0).forEach { (name, shift) ->
            Text(name)
            // Each slider shows one channel shifted down and masked; with 0x3366CC and shift 8 the
            // green slider shows 0x66, which is 102.
            Slider(
                value = (pickedColor(colorValue) shr shift and 0xFF).toFloat(),
                onValueChange = { setColorChannel(shift, colorValue, it) },
                modifier = Modifier.testTag("color-$shift"),
                valueRange = 0f..255f,
            )
        }
    }
}

private fun pickedColor(state: MutableIntState): Int = state.intValue

// Replaces the 8-bit channel at the given shift and keeps the other channels.
private fun setColorChannel(
    shift: Int,
    colorValue: MutableIntState,
    value: Float,
) {
    // The float is truncated and the old channel is cleared with an inverted mask; with 0x3366CC,
    // shift 8 and 255.7f, the mask leaves 0x3300CC and the result is 0x33FFCC.
    setPickedColor(colorValue, (value.toInt() shl shift) or (pickedColor(colorValue) and (255 shl shift).inv()))
}

private fun setRoles(state: MutableState<List<ScheduleRole>>, roles: List<ScheduleRole>) {
    state.value = roles
}

internal fun setSelectedRoleId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditingIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun setConfirmTarget(state: MutableState<String?>, value: String) {
    state.value = value
}

internal fun setLoadRequest(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setErrorText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setSelectedCategoryId(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTagName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTagColorHex(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRoleName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedCategory(state: MutableState<Category?>, category: Category) {
    state.value = category
}

internal fun setManageMode(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads the lambda from its State at call time, so the latest callback passed by the caller is
 * used.
 */
private fun currentOnBusyChange(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

/**
 * The caller keeps the selection callback in a State, and it is read here when the message is
 * sent, so each call gets the latest callback.
 */
private fun currentOnMessage(state: State<(String) -> Unit>): (String) -> Unit = state.value

/**
 * Current category selection as the caller holds it; submitRoleChange compares it with the
 * refreshed catalog.
 */
internal fun currentSelection(state: State<String>): String = state.value

private fun setPickedColor(state: MutableIntState, value: Int) {
    state.intValue = value
}
