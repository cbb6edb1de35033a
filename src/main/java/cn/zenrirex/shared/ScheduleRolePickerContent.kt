/*
 * Draws a role selector and a row of colored tag chips for one schedule. The role catalog is
 * fetched through the caller's request function and edited inside dialogs. ScheduleRolePicker
 * wraps RolePickerContent in a key, so a new context starts with fresh state. RolePickerContent
 * owns every remembered value: it loads the catalog in a LaunchedEffect, reports readiness and
 * selection through callbacks, and hosts the manage, delete-confirm and color dialogs.
 * RolePickerBody receives that state as parameters and draws the role or tag list inside the
 * manage dialog. The selected categoryID belongs to the caller; the picker only proposes changes
 * through onSelect.
 */
package cn.zenrirex.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.ScheduleRole
import cn.zenrirex.app.core.ScheduleRoles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Fills in the defaults for the optional options and passes them on to the picker content,
// keyed by the context key so the content restarts when the key changes.
@Composable
fun ScheduleRolePicker(
    categoryID: String,
    request: suspend (String, JSONObject) -> JSONObject,
    historical: Category? = null,
    initiallyManage: Boolean = false,
    contextKey: String = "",
    enabled: Boolean = true,
    onReady: (Boolean) -> Unit = {},
    onSelect: (String) -> Unit,
) {
    // Changing contextKey discards all state remembered inside RolePickerContent; while it stays
    // the same, that state survives recomposition.
    key(contextKey) {
        // contextKey is not passed down; it only sets the identity of this content.
        RolePickerContent(
            categoryID = categoryID,
            request = request,
            historical = historical,
            initiallyManage = initiallyManage,
            enabled = enabled,
            onReady = onReady,
            onSelect = onSelect,
        )
    }
}

/**
 * 角色下拉菜单与分类标签 token 行，附带标签/角色管理、删除确认与取色对话框。
 */
@Composable
private fun RolePickerContent(
    categoryID: String,
    request: suspend (String, JSONObject) -> JSONObject,
    historical: Category?,
    initiallyManage: Boolean,
    enabled: Boolean,
    onReady: (Boolean) -> Unit,
    onSelect: (String) -> Unit,
) {
    // Starts from the ScheduleRoles.all snapshot, so the menu has entries before the first load.
    // Later responses are passed with this state to applyRoleCatalog.
    val roles = remember { mutableStateOf(ScheduleRoles.all) }
    // The first role comes from ScheduleRoles.role(categoryID); the first successful load may
    // replace it.
    val roleId = remember { mutableStateOf(ScheduleRoles.role(categoryID).id) }
    // Role and tag editing stay disabled while this is null.
    val revision = remember { mutableStateOf<Int?>(null) }
    // Controls only the role dropdown; the manage dialog uses manageMode instead.
    val menuExpanded = remember { mutableStateOf(false) }
    // "" means no dialog; "roles" and "tags" choose which management list is shown.
    val manageMode = remember { mutableStateOf(if (initiallyManage) "roles" else "") }
    // Checked by nearly every control here and in RolePickerBody, and it also keeps onReady false,
    // so no second change can start while one is outstanding.
    val pending = remember { mutableStateOf(false) }
    // Starts true, so the first composition already shows the spinner and disables the controls
    // before the load effect has run.
    val catalogLoading = remember { mutableStateOf(true) }
    // Turns true only after the first full success. Every first-load-only step below checks it,
    // and it never goes back to false.
    val catalogLoaded = remember { mutableStateOf(false) }
    // Retry counter; only its changes restart the load effect.
    val loadRequest = remember { mutableIntStateOf(0) }
    // Blank means no error. A non-blank value shows the message and the retry button, and it keeps
    // onReady false even after an earlier load succeeded.
    val catalogError = remember { mutableStateOf("") }
    // Passed to RolePickerBody as showEditor; it shows the tag name and color editor inside the
    // tags view.
    val tagFormOpen = remember { mutableStateOf(false) }
    // Passed to RolePickerBody as editingCategoryName, the name typed into the tag editor.
    val tagName = remember { mutableStateOf("") }
    // Passed to RolePickerBody as editingCategoryId. It holds the id of the tag being edited, and
    // the add-tag button sets it to "".
    val tagRole = remember { mutableStateOf("") }
    // The tag color being edited, as "#RRGGBB"; passed to RolePickerBody as editingCategoryColor.
    // The color dialog below starts from this value.
    val colorDraft = remember { mutableStateOf("#2F7D62") }
    // The new role's name. RolePickerBody clears it each time the role form opens.
    val roleDraft = remember { mutableStateOf("") }
    val roleFormOpen = remember { mutableStateOf(false) }
    // Non-null opens the delete-tag confirmation below. RolePickerBody sets it from a tag row.
    val pendingDeleteTag = remember { mutableStateOf<Category?>(null) }
    val colorPickerOpen = remember { mutableStateOf(false) }
    // Holds the id of the role waiting for delete confirmation; RolePickerBody sets it from the
    // roles list.
    val pendingDeleteRole = remember { mutableStateOf<String?>(null) }
    // Passed to the save, delete and reorder helpers. Compose cancels this scope when the content
    // leaves composition, for example when contextKey changes.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Height of one 56dp row in pixels. It is passed to RolePickerBody as rowHeight and matches
    // the height of the tag rows there.
    val menuHeight = with(density) { 56.dp.toPx() }
    // These hold the latest arguments, so the long-running load and the saved click lambdas never
    // call a stale callback or compare against a stale categoryID.
    val currentOnReady = rememberUpdatedState(onReady)
    val currentOnSelect = rememberUpdatedState(onSelect)
    val currentCategoryId = rememberUpdatedState(categoryID)

    // Runs after every successful composition, so the caller always sees current readiness. Ready
    // needs a finished, error-free load with no pending change, and categoryID must be the
    // historical tag or exist in some role.
    SideEffect {
        // Example: a retry that fails after an earlier success leaves catalogLoaded true but sets
        // catalogError, so the caller receives false.
        currentOnReady.value(
            catalogLoaded.value && !catalogLoading.value && !pending.value && catalogError.value.isBlank() &&
                (historical?.categoryId == categoryID ||
                    roles.value.any { role -> role.categories.any { tag -> tag.categoryId == categoryID } }),
        )
    }
    // Keyed on the retry counter: each increment cancels any running load and starts a fresh one.
    LaunchedEffect(loadRequest.intValue) {
        // Reset before the request, so a retry hides the old error and shows the spinner while it
        // runs.
        catalogLoading.value = true
        catalogError.value = ""
        try {
            // Any exception from the caller's request function lands in the generic catch below.
            val json = request("getCategories", JSONObject())
            // Runs first, because the role choice below reads roles.value and the import check
            // reads revision.value.
            applyRoleCatalog(revision, roles, json)
            // The role is chosen only until a load succeeds, so later reloads keep the role the
            // user picked.
            if (!catalogLoaded.value) {
                // Example: with no historical tag, a response whose lastRoleId names role B
                // selects B. A response with no lastRoleId gives the first role's id.
                roleId.value =
                    if (historical != null) {
                        // With a historical tag, open the role that owns categoryID. If none owns
                        // it, use the first role, or "" when the catalog is empty.
                        roles.value.firstOrNull { role ->
                            role.categories.any { tag -> tag.categoryId == categoryID }
                        }?.id ?: roles.value.firstOrNull()?.id.orEmpty()
                    } else {
                        // Without a historical tag, the response's lastRoleId wins and the first
                        // role is the fallback.
                        json.optString("lastRoleId", roles.value.firstOrNull()?.id.orEmpty())
                    }
                // A lastRoleId that names no role in the catalog falls back to the first role, or
                // "" if there are none.
                if (roles.value.none { role -> role.id == roleId.value }) {
                    roleId.value = roles.value.firstOrNull()?.id.orEmpty()
                }
            }
            // History import happens at most once, on the first successful load. It needs an
            // editable picker, a non-null revision and a session not opened in manage mode.
            if (enabled && revision.value != null && !initiallyManage && !catalogLoaded.value) {
                // The import response is applied the same way as the load response, before the
                // default tag is picked from roles.value.
                val imported =
                    request(
                        "editRoleCatalog",
                        JSONObject()
                            .put("operation", "importHistory")
                            .put("roleId", roleId.value),
                    )
                applyRoleCatalog(revision, roles, imported)
            }
            // 首次加载且没有历史标签时，默认选中当前角色的“其他”标签。
            if (!catalogLoaded.value && historical == null && !initiallyManage) {
                // Looked up after the import, so the default tag comes from the catalog as it is
                // after any import.
                val selected = roles.value.firstOrNull { role -> role.id == roleId.value }
                // Selects the role's "其他" tag. If the role or that tag is missing, it passes "",
                // which clears the selection.
                currentOnSelect
                    .value(
                        selected?.categories?.firstOrNull { tag -> tag.name == "其他" }?.categoryId
                            ?: "",
                    )
            }
            // Set only after every step succeeds. If the import fails, a retry repeats all
            // first-load steps, including role choice, the import and the default selection.
            catalogLoaded.value = true
        } catch (e: CancellationException) {
            // Cancellation, from a newer retry or from leaving composition, is rethrown so it is
            // not shown as a load error.
            throw e
        } catch (e: Exception) {
            // A failure without a message shows the fixed load-failed text, so catalogError is
            // never left blank after a failure.
            catalogError.value = e.message ?: "角色标签加载失败"
        } finally {
            // Clears the spinner after success, failure and cancellation alike.
            catalogLoading.value = false
        }
    }

    // Null when roleId is "" or names a role that is no longer in the catalog. Tag editing is
    // disabled then.
    val role = roles.value.firstOrNull { item -> item.id == roleId.value }
    // Empty when no role resolves, so the token row then shows at most the historical tag.
    val currentTags = role?.categories.orEmpty()
    // 历史标签始终作为 token 显示：替换同 ID 的标签，否则放在最前。
    val tags =
        if (historical?.categoryId == categoryID) {
            // Example: for role tags [A, B] and a historical tag B' with B's id, the row is [A,
            // B']. If the role holds only [A], the row is [B', A].
            if (currentTags.any { item -> item.categoryId == categoryID }) {
                currentTags.map { item ->
                    if (item.categoryId == categoryID) historical else item
                }
            } else {
                listOf(historical) + currentTags
            }
        } else {
            currentTags
        }

    // The role label and the dropdown that switches roles.
    Row {
        Text("角色")
        Box {
            // Opening is blocked during loading and pending changes, and each role item checks the
            // same flags again.
            TextButton(
                onClick = { menuExpanded.value = true },
                enabled = enabled && !catalogLoading.value && !pending.value,
            ) { Text("${role?.name ?: "请选择角色"} ▾") }
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
            ) {
                // Every role in the catalog is offered, including the current one; picking it
                // again changes nothing because it already holds the current tag.
                roles.value.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.name) },
                        onClick = {
                            menuExpanded.value = false
                            roleId.value = item.id
                            // 新角色不含当前标签时，改选它的第一个标签。
                            if (historical == null &&
                                item.categories.none { tag -> tag.categoryId == currentCategoryId.value }
                            ) {
                                // A role with no tags keeps the current categoryID instead of
                                // passing "".
                                currentOnSelect.value(
                                    item.categories.firstOrNull()?.categoryId ?: currentCategoryId.value,
                                )
                            }
                        },
                        enabled = enabled && !pending.value && !catalogLoading.value,
                    )
                }
                // Separates the role choices from the entry that opens the roles management view.
                HorizontalDivider()
                // This item checks only load state and revision, not enabled, so the role list can
                // be opened while the rest is disabled.
                DropdownMenuItem(
                    text = { Text("编辑角色") },
                    onClick = {
                        menuExpanded.value = false
                        manageMode.value = "roles"
                    },
                    enabled = catalogLoaded.value && revision.value != null,
                )
            }
        }
    }

    // Scrolls sideways, so a role with many tags keeps a single row of chips.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (catalogLoading.value) {
            // Shown in place of the chips during every load, including retries, so stale chips are
            // never shown while loading.
            CircularProgressIndicator(Modifier.size(20.dp))
            Text("正在加载标签…")
        } else {
            // Each color is parsed on every composition. A value that cannot be parsed falls back
            // to the theme's primary color, so one bad value does not stop the row from drawing.
            tags.forEach { tag ->
                val color =
                    runCatching { Color((tag.color.removePrefix("#").toLong(16) or 0xFF000000).toInt()) }
                        .getOrDefault(MaterialTheme.colorScheme.primary)
                // Selection follows the caller's categoryID, not local state, so a tap shows only
                // after the caller passes back the new ID.
                FilterChip(
                    selected = categoryID == tag.categoryId,
                    onClick = { rolePickerSelectCategory(tag, currentOnSelect) },
                    label = { Text(tag.name, fontSize = 14.sp) },
                    modifier = Modifier.testTag("role-tag-${tag.categoryId}"),
                    enabled = enabled && !pending.value && catalogLoaded.value,
                    shape = CircleShape,
                    colors =
                        FilterChipDefaults.filterChipColors(
                            containerColor = color.copy(alpha = 0.12f),
                            labelColor = color,
                            disabledContainerColor = color.copy(alpha = 0.12f),
                            disabledLabelColor = color,
                            selectedContainerColor = color,
                            disabledSelectedContainerColor = color.copy(alpha = 0.6f),
                            selectedLabelColor = Color.White,
                        ),
                    border = BorderStroke(0.7.dp, color.copy(alpha = 0.22f)),
                )
            }
        }
        // Needs a resolved role because the tag dialog lists and edits that role's tags.
        TextButton(
            onClick = { manageMode.value = "tags" },
            enabled =
                enabled && catalogLoaded.value && !catalogLoading.value && revision.value != null &&
                    role != null && !pending.value,
        ) { Text("编辑标签") }
    }
    // The error text and retry button show under the row only while catalogError is non-blank.
    if (catalogError.value.isNotBlank()) {
        Text(catalogError.value, color = MaterialTheme.colorScheme.error)
        // Bumping the counter re-keys the LaunchedEffect above.
        TextButton(
            onClick = { loadRequest.intValue += 1 },
            enabled = !catalogLoading.value && !pending.value,
        ) { Text("重试") }
    }

    // One dialog serves both management views; manageMode picks the title and RolePickerBody picks
    // the content.
    if (manageMode.value.isNotEmpty()) {
        // Dismissing is ignored while a change is pending, so the dialog cannot close mid-request.
        AlertDialog(
            onDismissRequest = {
                if (!pending.value) manageMode.value = ""
            },
            confirmButton = {
                TextButton(
                    onClick = { manageMode.value = "" },
                    enabled = !catalogLoading.value && !pending.value,
                ) { Text("完成") }
            },
            title = {
                Text(if (manageMode.value == "tags") "编辑标签 · ${role?.name.orEmpty()}" else "编辑角色")
            },
            text = {
                RolePickerBody(
                    enabled, scope, request, historical, currentCategoryId, currentOnSelect, currentTags, role, catalogError,
                    loadRequest, catalogLoading, pending, manageMode, roles, roleId, pendingDeleteRole, roleFormOpen, roleDraft,
                    revision, menuHeight, tagRole, tagName, colorDraft, tagFormOpen, pendingDeleteTag, colorPickerOpen,
                )
            },
        )
    }
    // The id is captured when the dialog opens. The trailing lambda passed to submitRoleChange
    // clears it.
    pendingDeleteRole.value?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDeleteRole.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        submitRoleChange(
                            enabled, scope, pending, catalogLoading, revision, catalogError, request, historical,
                            roleId, roles, currentCategoryId, currentOnSelect,
                            "deleteRole", JSONObject().put("roleId", id),
                        ) { pendingDeleteRole.value = null }
                    },
                    enabled = enabled && !catalogLoading.value && !pending.value,
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteRole.value = null }) { Text("取消") } },
            title = { Text("删除角色") },
            text = { Text("确定删除这个角色吗？") },
        )
    }
    // The whole Category is held, but only its categoryId is sent.
    pendingDeleteTag.value?.let { tag ->
        AlertDialog(
        onDismissRequest = { pendingDeleteTag.value = null },
        confirmButton = {
            TextButton(
                onClick = {
                    submitRoleChange(
                        enabled, scope, pending, catalogLoading, revision, catalogError, request, historical,
                        roleId, roles, currentCategoryId, currentOnSelect,
                        "deleteTag", JSONObject().put("categoryId", tag.categoryId),
                    ) { pendingDeleteTag.value = null }
                },
                enabled = !pending.value,
            ) { Text("删除") }
        },
        dismissButton = { TextButton(onClick = { pendingDeleteTag.value = null }) { Text("取消") } },
        title = { Text("删除标签") },
        text = { Text("确定删除这个标签吗？") },
        )
    }
    if (colorPickerOpen.value) {
        // Remembered inside the if, so every opening starts again from colorDraft, and Cancel
        // discards slider changes. The fallback equals colorDraft's initial value. Six hex digits
        // always fit in an Int.
        val argb = remember { mutableIntStateOf(colorDraft.value.removePrefix("#").toIntOrNull(16) ?: 0x2F7D62) }
        // Only the confirm button receives argb and colorDraft, so cancel and outside dismissal
        // leave colorDraft as it was.
        AlertDialog(
            onDismissRequest = { colorPickerOpen.value = false },
            confirmButton = { ColorConfirmButton(argb, colorDraft, colorPickerOpen) },
            dismissButton = { ColorCancelButton(colorPickerOpen) },
            title = { Text("选择颜色") },
            text = { ColorSliders(argb) },
        )
    }
}

// Scrollable body of the role picker: the role list with its add-tag form, or the
// tag list with its reorder and edit controls and the tag name and color editor.
@Composable
fun RolePickerBody(enabled: Boolean, scope: CoroutineScope, request: suspend (String, JSONObject) -> JSONObject, historical: Category?, currentCategoryId: State<String>, currentOnSelect: State<(String) -> Unit>, list: List<Category>, role: ScheduleRole?, errorMessage: MutableState<String>, loadRequest: MutableIntState, catalogLoading: MutableState<Boolean>, pending: MutableState<Boolean>, manageMode: MutableState<String>, roles: MutableState<List<ScheduleRole>>, selectedRoleId: MutableState<String>, pendingDeleteRole: MutableState<String?>, roleFormOpen: MutableState<Boolean>, roleDraft: MutableState<String>, revision: MutableState<Int?>, rowHeight: Float, editingCategoryId: MutableState<String>, editingCategoryName: MutableState<String>, editingCategoryColor: MutableState<String>, showEditor: MutableState<Boolean>, pendingDeleteTag: MutableState<Category?>, colorPickerOpen: MutableState<Boolean>) {
    // The cap at 500dp keeps long role or tag lists scrollable within the picker.
    Column(modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
// Shown above both the roles and tags views.
Text(text = "团队所有成员均可编辑，保存后同步到整个团队。历史行程保留原标签。")
// errorMessage is the same state RolePickerContent shows under the chips, so a failed load or save
// also shows here with its own retry.
if (errorMessageOf(errorMessage).isNotBlank()) {
Text(text = errorMessageOf(errorMessage), color = MaterialTheme.colorScheme.error)
// Like every mutating control here, this is blocked while saving or editing, so a second action
// cannot start mid-save.
TextButton(onClick = { setLoadRequest(loadRequest, loadRequestOf(loadRequest) + 1) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending)) { ComposableSingletons.ScheduleRolePickerKt.refreshButton(this) }
}
// Any tab value other than "roles" shows the tag view.
if (manageModeOf(manageMode) == "roles") {
// Lists the roles in catalog order. Tapping a name selects that role for tag editing.
for (role in roleList(roles)) {
Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
// Choosing a role also switches to the tag view, so that view always opens with a role selected.
TextButton(onClick = { setSelectedRoleId(selectedRoleId, role.id); setManageMode(manageMode, "tags") }) { Text(text = role.name) }
// Only marks the role for deletion. The request is sent from the confirmation dialog in
// RolePickerContent.
TextButton(onClick = { setConfirmTarget(pendingDeleteRole, role.id) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending)) { ComposableSingletons.ScheduleRolePickerKt.deleteButton(this) }
}
}
// The name is cleared on every open, so an earlier unsent name never reappears.
TextButton(onClick = { setRoleFormOpen(roleFormOpen, true); setRoleName(roleDraft, "") }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending)) { ComposableSingletons.ScheduleRolePickerKt.addRoleButton(this) }
// The form stays open until the save action runs. That action receives roleFormOpen and roleDraft
// with the rest of the shared state.
if (isRoleFormOpen(roleFormOpen)) {
val roleName = draftOf(roleDraft)
// Edits roleDraft directly, so the typed name survives recomposition while the form is open.
OutlinedTextField(value = roleName, onValueChange = { setRoleName(roleDraft, it) }, label = { ComposableSingletons.ScheduleRolePickerKt.roleNameLabel() })
// Blank or whitespace-only names keep this disabled.
TextButton(onClick = { saveRoleAction(roleDraft, errorMessage, roleFormOpen, enabled, scope, roles, selectedRoleId, revision, request, historical, pending, catalogLoading, currentCategoryId, currentOnSelect) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending) && draftOf(roleDraft).isNotBlank()) { ComposableSingletons.ScheduleRolePickerKt.saveRoleButton(this) }
}
} else {
// The tags view works on list, the current role's tags without the historical token.
Text(text = "长按拖动标签排序，点击标签修改名称和颜色")
// withIndex supplies the positions used by the move buttons and the drag handler.
for (item in list.withIndex()) {
// The gesture block restarts when the tag id, the list or the editing flag changes, so the drag
// handler never keeps a stale index or list after a reorder.
Row(modifier = Modifier.height(56.dp).pointerInput(item.value.categoryId, list, isPending(pending), block = RolePickerDragHandler(item.index, rowHeight, list, pending, enabled, scope, catalogLoading, revision, errorMessage, request, historical, selectedRoleId, roles, currentCategoryId, currentOnSelect)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
// Keeps the row's tag for the click lambdas below.
val good = item.value
// Copies the tag's id, name and color into the shared editor state before opening the editor, so a
// save targets this tag's id.
TextButton(onClick = { setSelectedCategoryId(editingCategoryId, good.categoryId); setTagName(editingCategoryName, good.name); setTagColorHex(editingCategoryColor, good.color); setDialogOpen(showEditor, true) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending)) {
// Falls back to the theme's primary color when the stored hex value can't be parsed.
val color = runCatching { Color((good.color.removePrefix("#").toLong(16) or 0xFF000000L).toInt()) }.getOrDefault(MaterialTheme.colorScheme.primary)
// The OR forces full alpha, so "#2F7D62" becomes 0xFF2F7D62, and an eight-digit value like
// "802F7D62" also ends up opaque.
Text(text = good.name, color = color)
}
// Disabled on the first row, so the target index is never below zero.
TextButton(onClick = { rolePickerReorder(list, enabled, scope, pending, catalogLoading, revision, errorMessage, request, historical, selectedRoleId, roles, currentCategoryId, currentOnSelect, item.index, item.index - 1) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending) && item.index > 0) { ComposableSingletons.ScheduleRolePickerKt.moveUpButton(this) }
// Disabled on the last row; with three tags, index 2 gets no down move.
TextButton(onClick = { rolePickerReorder(list, enabled, scope, pending, catalogLoading, revision, errorMessage, request, historical, selectedRoleId, roles, currentCategoryId, currentOnSelect, item.index, item.index + 1) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending) && item.index < list.lastIndex) { ComposableSingletons.ScheduleRolePickerKt.moveDownButton(this) }
// Disabled for the role's common tags; with no role the check yields null, so the button stays
// enabled.
TextButton(onClick = { confirmDeleteTagAction(good, pendingDeleteTag) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending) && role?.commonCategoryIds?.contains(good.categoryId) != true) { ComposableSingletons.ScheduleRolePickerKt.deleteTagButton(this) }
}
}
// Opens the editor with a cleared id and name and a fixed starting color, instead of the values of
// the last tag edited.
TextButton(onClick = { setSelectedCategoryId(editingCategoryId, ""); setTagName(editingCategoryName, ""); setTagColorHex(editingCategoryColor, "#2F7D62"); setDialogOpen(showEditor, true) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending)) { ComposableSingletons.ScheduleRolePickerKt.addTagButton(this) }
if (isDialogOpen(showEditor)) {
val editingName = nameOf(editingCategoryName)
// A null role or an id not in the common list leaves the name editable.
val commonLocked = role?.commonCategoryIds?.contains(currentSelection(editingCategoryId)) == true
// Locked for common tags; the text below says that only color and order can change.
OutlinedTextField(value = editingName, onValueChange = { setTagName(editingCategoryName, it) }, enabled = !commonLocked, label = { ComposableSingletons.ScheduleRolePickerKt.tagNameLabel() })
// Opens the color dialog in RolePickerContent, which starts from editingCategoryColor, the state
// held there as colorDraft.
TextButton(onClick = { setDialogOpen(colorPickerOpen, true) }, modifier = Modifier.testTag("tag-color")) { ComposableSingletons.ScheduleRolePickerKt.tagColorButton(this) }
if (role?.commonCategoryIds?.contains(currentSelection(editingCategoryId)) == true) {
// Shown only while a common tag is being edited, using the same check as the name field's lock.
Text(text = "通用标签名称固定，可调整颜色和顺序。")
}
// Saving needs a non-blank name, including for common tags whose name field is locked.
TextButton(onClick = { saveTagAction(editingCategoryName, errorMessage, editingCategoryId, editingCategoryColor, showEditor, enabled, scope, roles, selectedRoleId, revision, request, historical, pending, catalogLoading, currentCategoryId, currentOnSelect) }, enabled = enabled && !isSaving(catalogLoading) && !isPending(pending) && nameOf(editingCategoryName).isNotBlank()) { ComposableSingletons.ScheduleRolePickerKt.saveTagButton(this) }
}
}
}
}
