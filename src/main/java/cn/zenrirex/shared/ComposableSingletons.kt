/*
 * Holds fixed Compose lambdas, each drawing one constant Chinese label with Text, for the schedule
 * role picker's titles, buttons, field labels and delete dialogs. Each is stored in a val, so it
 * is built once when its object initializes, and the same instance is passed on every
 * recomposition. Lambdas typed with a RowScope receiver fit row-based content slots such as
 * Material3 Button content, and plain () -> Unit ones fit title, text and label slots.
 */
package cn.zenrirex.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    /**
     * Internal visibility keeps these lambdas inside this module; callers reach them as
     * ComposableSingletons.ScheduleRolePickerKt.name.
     */
    object ScheduleRolePickerKt {
        internal val manageRoleTitle: @Composable () -> Unit = {
            Text(text = "管理角色")
        }
        /**
         * The RowScope receiver is only there to match the slot type; the body never uses it.
         */
        internal val editButton: @Composable RowScope.() -> Unit = {
            Text(text = "编辑")
        }
        internal val reloadTagsButton: @Composable RowScope.() -> Unit = {
            Text(text = "重新加载标签")
        }
        internal val refreshButton: @Composable RowScope.() -> Unit = {
            Text(text = "刷新")
        }
        /**
         * Several labels share text with others, such as deleteTagButton here or the three cancel
         * buttons, yet each is still its own instance.
         */
        internal val deleteButton: @Composable RowScope.() -> Unit = {
            Text(text = "删除")
        }
        internal val addRoleButton: @Composable RowScope.() -> Unit = {
            Text(text = "新增角色")
        }
        /**
         * The 12-character limit is only shown as label text; nothing here checks input length.
         */
        internal val roleNameLabel: @Composable () -> Unit = {
            Text(text = "角色名称（最多12个字）")
        }
        internal val saveRoleButton: @Composable RowScope.() -> Unit = {
            Text(text = "保存角色")
        }
        internal val moveUpButton: @Composable RowScope.() -> Unit = {
            Text(text = "↑")
        }
        internal val moveDownButton: @Composable RowScope.() -> Unit = {
            Text(text = "↓")
        }
        internal val deleteTagButton: @Composable RowScope.() -> Unit = {
            Text(text = "删除")
        }
        internal val addTagButton: @Composable RowScope.() -> Unit = {
            Text(text = "新增标签")
        }
        /**
         * As with roleNameLabel, the 4-character limit is display text only.
         */
        internal val tagNameLabel: @Composable () -> Unit = {
            Text(text = "标签名称（最多4个字）")
        }
        internal val tagColorButton: @Composable RowScope.() -> Unit = {
            Text(text = "标签颜色")
        }
        internal val saveTagButton: @Composable RowScope.() -> Unit = {
            Text(text = "保存标签")
        }
        internal val doneButton: @Composable RowScope.() -> Unit = {
            Text(text = "完成")
        }
        internal val deleteRoleButton: @Composable RowScope.() -> Unit = {
            Text(text = "删除角色")
        }
        internal val cancelDeleteRoleButton: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }
        internal val deleteRoleMessage: @Composable () -> Unit = {
            Text(text = "删除这个角色？")
        }
        internal val deleteRoleHint: @Composable () -> Unit = {
            Text(text = "角色及其标签将从团队可选列表移除，历史行程保持不变。")
        }
        internal val confirmDeleteTagButton: @Composable RowScope.() -> Unit = {
            Text(text = "删除标签")
        }
        internal val cancelDeleteTagButton: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }
        internal val tagColorLabel: @Composable () -> Unit = {
            Text(text = "标签颜色")
        }
        /**
         * Draws nothing, for a slot that needs a non-null composable but should stay empty.
         */
        internal val emptyPlaceholder: @Composable () -> Unit = {
        }
        internal val confirmDoneButton: @Composable RowScope.() -> Unit = {
            Text(text = "完成")
        }
        internal val cancelDialogButton: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }
        internal val deleteTagMessage: @Composable () -> Unit = {
            Text(text = "删除这个标签？")
        }
        internal val tagDeleteHint: @Composable () -> Unit = {
            Text(text = "标签将从团队可选列表移除，历史行程保持不变。")
        }
    }
}
