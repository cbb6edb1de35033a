/*
 * Renders one schedule as a tappable card: a category-coloured dot, then the time, place, range
 * and accounting lines. Its complete / restore and delete buttons report a ScheduleCardAction to
 * the caller. categoryColor turns a "#RRGGBB" string into an opaque Compose colour and is shared
 * with other screens, while ScheduleCardPresentation supplies the formatted texts. Delete first
 * asks for confirmation in a dialog held in local state, and only then is onAction called.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.core.Schedule

/** "#RRGGBB" as a colour; an empty or bad value (a completed schedule) is the secondary grey. */
internal fun categoryColor(hex: String): Color =
    runCatching { Color(("FF" + hex.removePrefix("#")).toLong(16)) }.getOrDefault(QColors.Secondary)

/**
 * One schedule as a card: tap opens it; complete / restore and delete (after a confirm) go to
 * onAction. While pending, the card ignores taps.
 */
@Composable
fun ScheduleSwipeCard(schedule: Schedule, onOpen: () -> Unit, pending: Boolean, onAction: (ScheduleCardAction) -> Unit) {
    // Local to this card, so each card has its own confirmation.
    var confirmDelete by remember { mutableStateOf(false) }
    // For example "#2F7D62" becomes 0xFF2F7D62, fully opaque. The same colour tints the category
    // name and the accounting line.
    val color = categoryColor(ScheduleCardPresentation.color(schedule))
    AppCard(Modifier.clickable(enabled = !pending, onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(10.dp).background(color, CircleShape))
            Text(
                schedule.title,
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                textDecoration = if (schedule.completed) TextDecoration.LineThrough else null,
            )
            Text(schedule.category.name, color = color, fontSize = 12.sp)
        }
        // All-day schedules show a fixed label instead of start and end times.
        Text(if (schedule.allDay) "全天" else "${ScheduleCardPresentation.start(schedule)} - ${ScheduleCardPresentation.end(schedule)}", color = QColors.Secondary)
        // City and compact location are joined with " · " after empty parts are dropped. With only
        // one present it stands alone, and with neither the line is left out.
        val place = listOf(schedule.city.trim(), ScheduleCardPresentation.compactPlace(schedule.location, schedule.city)).filter { it.isNotEmpty() }
        if (place.isNotEmpty()) Text(place.joinToString(" · "), color = QColors.Secondary, fontSize = 13.sp)
        // Optional lines are omitted when their presentation text is empty, rather than drawn
        // blank.
        ScheduleCardPresentation.range(schedule, null).takeIf { it.isNotEmpty() }?.let { Text(it, color = QColors.Secondary, fontSize = 12.sp) }
        ScheduleCardPresentation.accounting(schedule).takeIf { it.isNotEmpty() }?.let { Text(it, color = color, fontSize = 13.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The first action follows the completed flag: restore for a completed schedule,
            // complete otherwise.
            if (schedule.completed) {
                TextButton(onClick = { onAction(ScheduleCardAction.Restore) }, enabled = !pending) { Text("恢复") }
            } else {
                TextButton(onClick = { onAction(ScheduleCardAction.Complete) }, enabled = !pending) { Text("完成") }
            }
            TextButton(onClick = { confirmDelete = true }, enabled = !pending, content = deleteLabel)
        }
    }
    // Confirming closes the dialog before reporting Delete.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = { confirmDelete = false; onAction(ScheduleCardAction.Delete) }, content = deleteLabel) },
        dismissButton = { TextButton(onClick = { confirmDelete = false }, content = cancelLabel) },
        text = confirmDeleteText,
    )
}
