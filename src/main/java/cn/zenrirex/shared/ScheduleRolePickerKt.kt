package cn.zenrirex.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.ScheduleRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

private fun roleList(state: MutableState<List<ScheduleRole>>) =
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

private fun errorMessageOf(state: MutableState<String>) =
  state.value

private fun isBusy(state: MutableState<Boolean>) =
  state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isSaving(state: MutableState<Boolean>) =
  state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isCatalogLoaded(state: MutableState<Boolean>) =
  state.value

private fun setCatalogLoaded(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun selectedIndexOf(state: MutableIntState) =
  state.intValue

private fun draftOf(state: MutableState<String>) =
  state.value

private fun isEditing(state: MutableState<Boolean>) =
  state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun nameOf(state: MutableState<String>) =
  state.value

private fun descriptionOf(state: MutableState<String>) =
  state.value

private fun colorOf(state: MutableState<String>) =
  state.value

private fun iconOf(state: MutableState<String>) =
  state.value

private fun isDialogOpen(state: MutableState<Boolean>) =
  state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun selectedCategoryOf(state: MutableState<Category?>) =
  state.value

private fun isConfirmVisible(state: MutableState<Boolean>) =
  state.value

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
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
  val report = validationCallbackOf(callback)
  // With no roles this reports false, even when the controller's category matches.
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

private fun applyRoleCatalog(
    revisionState: MutableState<Int?>,
    rolesState: MutableState<List<ScheduleRole>>,
    payload: JSONObject
) {
  // A missing canManage or revision sets the revision to null, which blocks later edits.
  setRevision(
      revisionState,
      if (payload.optBoolean("canManage") && payload.has("revision")) payload.getInt("revision")
      else null
  )
  payload.optJSONArray("roles")?.let { array ->
    setRoles(
        rolesState,
        (0 until array.length()).map { roleIndex ->
          val role = array.getJSONObject(roleIndex)
          // Required fields throw when absent, after the revision has already been written; system
          // defaults to false and commonCategoryIds to empty.
          val categoryArray = role.getJSONArray("categories")
          ScheduleRole(
              id = role.getString("id"),
              name = role.getString("name"),
              categories = (0 until categoryArray.length()).map { categoryIndex ->
                val category = categoryArray.getJSONObject(categoryIndex)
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
private fun submitRoleChange(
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
  // Edits are dropped while another request or a save is running, when not allowed, or when no
  // revision is known; the revision is null unless the last catalog reported canManage.
  if (isBusy(busy) || isSaving(saving) || !allowed || revisionOf(revision) == null) return
  setBusy(busy, true)
  setErrorMessage(error, "")
  scope.launch {
    try {
      val result =
          callFunction(
              "editRoleCatalog",
              payload.put("operation", operation)
                  .put("revision", revisionOf(revision))
                  .put("roleId", payload.optString("roleId", roleIdOf(roleId)))
          )
      // The returned catalog replaces the revision and, if it has a roles array, the role list;
      // afterApply sees the new roles.
      applyRoleCatalog(revision, roles, result)
      afterApply()
      // When the selected role no longer exists, selection moves to the first role, or to an empty
      // id if no roles remain.
      if (roleList(roles).none { it.id == roleIdOf(roleId) }) {
        setRoleId(roleId, roleList(roles).firstOrNull()?.id.orEmpty())
      }
      // Runs only when the current category differs from the one captured before the call and no
      // role still contains it.
      if (selectedCategory?.categoryId != currentCategoryIdOf(controllerId) &&
          roleList(roles).all { role ->
            role.categories.none { it.categoryId == currentCategoryIdOf(controllerId) }
          }
      ) {
        // Falls back to the selected role's category named "其他", or an empty id when that role or
        // category is absent.
        selectCallbackOf(selectCategory)(
            roleList(roles)
                .firstOrNull { it.id == roleIdOf(roleId) }
                ?.categories
                ?.firstOrNull { it.name == "其他" }
                ?.categoryId
                ?: ""
        )
      }
    } catch (error_: CancellationException) {
      throw error_
    } catch (error_: Exception) {
      setErrorMessage(error, error_.message ?: "保存失败，请刷新后重试")
    } finally {
      // Busy is cleared on success, failure and cancellation alike.
      setBusy(busy, false)
    }
  }
}
