package cn.zenrirex.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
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
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Dismiss button of the confirmation dialog; clearing the target closes the dialog.
@Composable
@Suppress("LongParameterList")
private fun ConfirmActionButton(
    enabled: Boolean,
    confirmTarget: MutableState<String>,
    editDialogState: MutableState<Boolean>,
    createDialogState: MutableState<Boolean>,
) {
    TextButton(
        onClick = { setConfirmTarget(confirmTarget, "") },
        enabled = enabled && !isEditDialogVisible(editDialogState) &&
            !isCreateDialogVisible(createDialogState),
    ) {
        Text("取消")
    }
}

@Suppress("LongParameterList")
private fun saveRoleAction(
    roleName: MutableState<String>,
    message: MutableState<String>,
    isRoleDialogVisible: MutableState<Boolean>,
    enabled: Boolean,
    scope: CoroutineScope,
    roles: MutableState<List<ScheduleRole>>,
    selectedRoleId: MutableState<String>,
    editingIndex: MutableState<Int?>,
    onChange: suspend (String, JSONObject) -> JSONObject,
    category: Category,
    isBusy: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    onBusyChange: State<(Boolean) -> Unit>,
    onMessage: State<(String) -> Unit>,
) {
    val roleName = roleName.value.trim()
    // Role names must have 1 to 12 characters, counted in code points.
    if (roleName.codePointCount(0, roleName.length) !in 1..12) {
        setErrorText(message, "角色名称须为1至12个字")
        return
    }
    rolePickerChange(
        enabled,
        scope,
        roles,
        selectedRoleId,
        editingIndex,
        message,
        onChange,
        category,
        isBusy,
        isEditing,
        onBusyChange,
        onMessage,
        "createRole",
        JSONObject().put("name", roleName),
        onSuccess = { setRoleDialogVisible(isRoleDialogVisible, false) },
    )
}

private fun selectCategoryAction(
    category: Category,
    selectedCategory: MutableState<Category>,
) {
    setSelectedCategory(selectedCategory, category)
}

@Suppress("LongParameterList")
private fun saveTagAction(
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
    category: Category,
    isBusy: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    onBusyChange: State<(Boolean) -> Unit>,
    onMessage: State<(String) -> Unit>,
) {
    val name = tagName.value.trim()
    // Tag names must have 1 to 4 characters, counted in code points.
    if (name.codePointCount(0, name.length) !in 1..4) {
        setErrorText(message, "标签名称须为1至4个字")
        return
    }
    val tagToUpdate = selectedCategoryId.value
    // An empty id means a new tag. Any other id updates that tag. The id is still sent, even when
    // it is empty, on create.
    val action = if (tagToUpdate.isEmpty()) "createTag" else "updateTag"
    rolePickerChange(
        enabled,
        scope,
        roles,
        selectedRoleId,
        editingIndex,
        message,
        onChange,
        category,
        isBusy,
        isEditing,
        onBusyChange,
        onMessage,
        action,
        JSONObject()
            .put("categoryId", tagToUpdate)
            .put("name", name)
            .put("color", tagColorHex.value),
        onSuccess = { setTagDialogVisible(isTagDialogVisible, false) },
    )
}

@Composable
@Suppress("LongParameterList")
private fun ColorCancelButton(
    colorDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = { setColorDialogVisible(colorDialog, false) },
    ) { Text("取消") }
}

@Composable
@Suppress("LongParameterList")
private fun ColorConfirmButton(
    colorValue: MutableIntState,
    colorHex: MutableState<String>,
    colorDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            setTagColorHex(colorHex, String.format("#%06X", pickedColor(colorValue)))
            setColorDialogVisible(colorDialog, false)
        },
    ) { Text("确定") }
}

// Preview of the picked colour, followed by one slider per RGB channel.
@Composable
private fun ColorSliders(
    colorValue: MutableIntState,
) {
    Column {
        Surface(
            modifier = Modifier.fillMaxWidth().height(38.dp),
            shape = CircleShape,
            color = Color(pickedColor(colorValue).toLong() or 0xFF000000L),
        ) {}
        // These shifts follow the 0xRRGGBB layout: red in bits 16 to 23, green in 8 to 15, and
        // blue in 0 to 7.
        listOf("红色" to 16, "绿色" to 8, "蓝色" to 0).forEach { (name, shift) ->
            Text(name)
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
    // Clears the 8 bits at the shift, then ORs in the slider value. For example, 0x123456 with
    // shift 8 and value 200 (0xC8) gives 0x12C856. The slider range of 0 to 255 keeps the value
    // inside the cleared bits.
    setPickedColor(colorValue, (value.toInt() shl shift) or (pickedColor(colorValue) and (255 shl shift).inv()))
}

private fun setRoles(state: MutableState<List<ScheduleRole>>, roles: List<ScheduleRole>) {
    state.value = roles
}

private fun setSelectedRoleId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditingIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setConfirmTarget(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setErrorText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setSelectedCategoryId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTagName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTagColorHex(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRoleName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedCategory(state: MutableState<Category>, category: Category) {
    state.value = category
}

private fun setDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The callback is read from State at call time, so the latest lambda is used rather than one
 * captured earlier.
 */
private fun currentOnBusyChange(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

private fun currentOnMessage(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun currentSelection(state: State<String>): String = state.value

private fun setPickedColor(state: MutableIntState, value: Int) {
    state.intValue = value
}
