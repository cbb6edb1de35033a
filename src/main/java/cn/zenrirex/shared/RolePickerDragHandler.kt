/*
 * Handles long-press dragging for one row of a role picker list and turns the drag into a reorder
 * request. The handler adds up vertical movement during the gesture and, when it ends, calls
 * rolePickerReorder with this row's index as the source and a target found from the distance. The
 * state holders, scope and request function go through unchanged, under different parameter names.
 * The reorder is skipped while busy is true.
 */
package cn.zenrirex.shared

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.ScheduleRole
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.math.round

/**
 * Each instance serves a single row: index is that row's position in tags, and rowHeight is the
 * pixel distance that counts as one row.
 */
internal class RolePickerDragHandler(
    private val index: Int,
    private val rowHeight: Float,
    private val tags: List<Category>,
    private val busy: MutableState<Boolean>,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val revision: MutableState<Int?>,
    private val error: MutableState<String>,
    private val request: suspend (String, JSONObject) -> JSONObject,
    private val historical: Category?,
    private val roleID: MutableState<String>,
    private val roles: MutableState<List<ScheduleRole>>,
    private val currentCategoryID: State<String>,
    private val currentOnSelect: State<(String) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This offset is local to a single invoke call and is reset on every drag start, so each
        // gesture is measured from zero.
        var dragOffset = 0f
        // The target row is the rounded offset divided by rowHeight, clamped to the list bounds.
        // For example, with rowHeight 48 a drag of -70 gives -1.46, which rounds to -1, so row 3
        // moves to 2. Dragging past either end stops at the first or last row. Consuming each
        // change in onDrag marks the movement as handled.
        detectDragGesturesAfterLongPress(
            onDragStart = { dragOffset = 0f },
            onDragEnd = {
                // Move the dragged row by the number of whole rows it was dragged over
                if (!busy.value) rolePickerReorder(
                    categories = tags,
                    enabled = enabled,
                    scope = scope,
                    importing = busy,
                    busy = loading,
                    selectedCategoryIndex = revision,
                    statusText = error,
                    graphRequest = request,
                    category = historical,
                    selectedRoleId = roleID,
                    roles = roles,
                    currentCategoryId = currentCategoryID,
                    onSelectedState = currentOnSelect,
                    from = index,
                    to = (index + round(dragOffset / rowHeight).toInt()).coerceIn(tags.indices),
                )
            },
            onDrag = { change, drag ->
                change.consume()
                dragOffset += drag.y
            },
        )
    }
}
