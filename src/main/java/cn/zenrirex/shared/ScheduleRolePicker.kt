package cn.zenrirex.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import cn.zenrirex.app.core.Category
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
