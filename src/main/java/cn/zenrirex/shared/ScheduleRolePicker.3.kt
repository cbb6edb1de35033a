package cn.zenrirex.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.ScheduleRole
import kotlinx.coroutines.CoroutineScope

// Scrollable body of the role picker: the role list with its add-tag form, or the
// tag list with its reorder and edit controls and the tag name and color editor.
@Composable
fun rolePickerContentLambda75(enabled: Boolean, scope: CoroutineScope, function: (Any?, Any?, Any?) -> Unit, category: Category?, draft: State<Any?>, draftVersion: State<Any?>, list: List<Category>, role: ScheduleRole?, errorMessage: MutableState<String>, pressCount: MutableIntState, saving: MutableState<Boolean>, editing: MutableState<Boolean>, tab: MutableState<String>, roles: MutableState<List<ScheduleRole>>, selectedRoleId: MutableState<String>, pendingRoleId: MutableState<String>, showAddTag: MutableState<Boolean>, newTagName: MutableState<String>, reorderState: MutableState<Any?>, dragOffset: Float, editingCategoryId: MutableState<String>, editingCategoryName: MutableState<String>, editingCategoryColor: MutableState<String>, showEditor: MutableState<Boolean>, pickedCategory: MutableState<Any?>, colorPickerOpen: MutableState<Boolean>) {
    // The cap at 500dp keeps long role or tag lists scrollable within the picker.
    Column(modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
Text(text = "团队所有成员均可编辑，保存后同步到整个团队。历史行程保留原标签。")
if (rolePickerContentLambda28(errorMessage).isNotBlank()) {
Text(text = rolePickerContentLambda28(errorMessage), color = MaterialTheme.colorScheme.error)
// Like every mutating control here, this is blocked while saving or editing, so a second action
// cannot start mid-save.
TextButton(onClick = { rolePickerContentLambda26(pressCount, rolePickerContentLambda25(pressCount) + 1) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing)) { lambda1177743150() }
}
// Any tab value other than "roles" shows the tag view.
if (rolePickerContentLambda13(tab) == "roles") {
for (role in rolePickerContentLambda1(roles)) {
Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
// Choosing a role also switches to the tag view, so that view always opens with a role selected.
TextButton(onClick = { rolePickerContentLambda5(selectedRoleId, role.id); rolePickerContentLambda14(tab, "tags") }) { Text(text = role.name) }
TextButton(onClick = { rolePickerContentLambda56(pendingRoleId, role.id) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing)) { lambda_1746481184() }
}
}
// The name is cleared on every open, so an earlier unsent name never reappears.
TextButton(onClick = { rolePickerContentLambda47(showAddTag, true); rolePickerContentLambda44(newTagName, "") }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing)) { lambda_922176361() }
if (rolePickerContentLambda46(showAddTag)) {
val tagName = rolePickerContentLambda43(newTagName)
OutlinedTextField(value = tagName, onValueChange = { rolePickerContentLambda44(newTagName, it) }, label = { lambda_2079365153() })
// Blank or whitespace-only names keep this disabled.
TextButton(onClick = { rolePickerContentLambda75_0_4_0(newTagName, errorMessage, showAddTag, enabled, scope, editing, saving, reorderState, function, category, selectedRoleId, roles, draft, draftVersion) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing) && rolePickerContentLambda43(newTagName).isNotBlank()) { lambda_976323044() }
}
} else {
Text(text = "长按拖动标签排序，点击标签修改名称和颜色")
for (item in list.withIndex()) {
// The gesture block restarts when the tag id, the list or the editing flag changes, so the drag
// handler never keeps a stale index or list after a reorder.
Row(modifier = Modifier.height(56.dp).pointerInput(item.value.categoryId, list, rolePickerContentLambda16(editing), block = rolePickerContentProcessInput1_6_1_1_3(item.index, dragOffset, list, editing, enabled, scope, saving, reorderState, errorMessage, function, category, selectedRoleId, roles, draft, draftVersion)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
val good = item.value
TextButton(onClick = { rolePickerContentLambda35(editingCategoryId, good.categoryId); rolePickerContentLambda38(editingCategoryName, good.name); rolePickerContentLambda41(editingCategoryColor, good.color); rolePickerContentLambda32(showEditor, true) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing)) {
// Falls back to the theme's primary color when the stored hex value can't be parsed.
val color = runCatching { Color((good.color.removePrefix("#").toLong(16) or 0xFF000000L).toInt()) }.getOrDefault(MaterialTheme.colorScheme.primary)
// The OR forces full alpha, so "#2F7D62" becomes 0xFF2F7D62, and an eight-digit value like
// "802F7D62" also ends up opaque.
Text(text = good.name, color = color)
}
// Disabled on the first row, so the target index is never below zero.
TextButton(onClick = { rolePickerContentReorder(list, enabled, scope, editing, saving, reorderState, errorMessage, function, category, selectedRoleId, roles, draft, draftVersion, item.index, item.index - 1) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing) && item.index > 0) { lambda607766586() }
// Disabled on the last row; with three tags, index 2 gets no down move.
TextButton(onClick = { rolePickerContentReorder(list, enabled, scope, editing, saving, reorderState, errorMessage, function, category, selectedRoleId, roles, draft, draftVersion, item.index, item.index + 1) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing) && item.index < list.lastIndex) { lambda_423694631() }
// Disabled for the role's common tags; with no role the check yields null, so the button stays
// enabled.
TextButton(onClick = { rolePickerContentLambda75_0_5_1_4_0(good, pickedCategory) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing) && role?.commonCategoryIds?.contains(good.categoryId) != true) { lambda_1455155848() }
}
}
// Opens the editor with a cleared id and name and a fixed starting color, instead of the values of
// the last tag edited.
TextButton(onClick = { rolePickerContentLambda35(editingCategoryId, ""); rolePickerContentLambda38(editingCategoryName, ""); rolePickerContentLambda41(editingCategoryColor, "#2F7D62"); rolePickerContentLambda32(showEditor, true) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing)) { lambda_2079581266() }
if (rolePickerContentLambda31(showEditor)) {
val editingName = rolePickerContentLambda37(editingCategoryName)
// A null role or an id not in the common list leaves the name editable.
val commonLocked = role?.commonCategoryIds?.contains(rolePickerContentLambda34(editingCategoryId)) == true
OutlinedTextField(value = editingName, onValueChange = { rolePickerContentLambda38(editingCategoryName, it) }, enabled = !commonLocked, label = { lambda506921206() })
TextButton(onClick = { rolePickerContentLambda53(colorPickerOpen, true) }, modifier = Modifier.testTag("tag-color")) { lambda_2142207373() }
if (role?.commonCategoryIds?.contains(rolePickerContentLambda34(editingCategoryId)) == true) {
Text(text = "通用标签名称固定，可调整颜色和顺序。")
}
// Saving needs a non-blank name, including for common tags whose name field is locked.
TextButton(onClick = { rolePickerContentLambda75_0_9_0(editingCategoryName, errorMessage, editingCategoryId, editingCategoryColor, showEditor, enabled, scope, editing, saving, reorderState, function, category, selectedRoleId, roles, draft, draftVersion) }, enabled = enabled && !rolePickerContentLambda19(saving) && !rolePickerContentLambda16(editing) && rolePickerContentLambda37(editingCategoryName).isNotBlank()) { lambda_619084132() }
}
}
}
}
