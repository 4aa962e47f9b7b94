/*
 * Lets the user pick one of four visibility modes and, for modes 2 and 3, a set of friends, then
 * returns the choice through onConfirm. mode and selected are local state seeded once from
 * initialMode and initialSelected, so later changes to those parameters do not reset an open
 * dialog. The friend list appears only for modes 2 and 3. Confirming puts selected into the
 * include list for mode 2 or the exclude list for mode 3 and passes an empty list in the other
 * slot.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.util.TimeUtils

/** Post and comment times are milliseconds. */
fun formatDynamicPostTime(createdAt: Long): String = TimeUtils.formatMessageTime(createdAt, System.currentTimeMillis())

/**
 * Pairs of mode value and label, listed in radio-row order; the values must agree with the mode >=
 * 2 check and the mode 2/3 split in onConfirm.
 */
private val visibilityModes = listOf(0 to "公开", 1 to "私密", 2 to "部分可见", 3 to "不给谁看")

/** Who can see a post: 0 public, 1 private, 2 the chosen friends only, 3 all friends but the chosen. */
@Composable
fun DynamicPostVisibilityDialog(
    friends: List<FriendDto>,
    configManager: ConfigManager,
    initialMode: Int,
    initialSelected: List<FriendDto>,
    onDismiss: () -> Unit,
    onConfirm: (Int, List<FriendDto>, List<FriendDto>) -> Unit
) {
    // remember has no keys, so initialMode is read only on first composition.
    var mode by remember { mutableIntStateOf(initialMode) }
    // The snapshot list makes add and remove recompose the checkboxes; friends are matched by id
    // rather than by object equality.
    val selected = remember { mutableStateListOf<FriendDto>().apply { addAll(initialSelected) } }
    // Confirm is always enabled for modes 0 and 1, and for 2 and 3 only once a friend is ticked;
    // switching back to 0 or 1 keeps selected, but onConfirm then gets two empty lists.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("谁可以看") },
        text = {
            Column {
                visibilityModes.forEach { (value, label) ->
                    Row(Modifier.fillMaxWidth().clickable { mode = value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = mode == value, onClick = { mode = value })
                        Text(label)
                    }
                }
                // Capped at 240dp so a long friend list scrolls inside the dialog instead of
                // stretching it.
                if (mode >= 2) LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // friends must not hold two entries with the same id, because LazyColumn keys
                    // have to be unique.
                    items(friends, key = { it.id }) { friend ->
                        val checked = selected.any { it.id == friend.id }
                        // The row toggles by id: removeAll drops every entry with this id, and add
                        // appends the object from friends.
                        Row(
                            Modifier.fillMaxWidth().clickable { if (checked) selected.removeAll { it.id == friend.id } else selected.add(friend) }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null, so the row takes the click and the checkbox
                            // only shows state.
                            Checkbox(checked = checked, onCheckedChange = null)
                            // The avatar name skips remark, so it can differ from the label text.
                            PPAvatar(fileKey = friend.avatar_storage_key, name = friend.nickname ?: friend.username, size = 28.dp, configManager = configManager)
                            // The label prefers remark, then nickname, then username.
                            Text(friend.remark ?: friend.nickname ?: friend.username, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(mode, if (mode == 2) selected.toList() else emptyList(), if (mode == 3) selected.toList() else emptyList())
            }, enabled = mode < 2 || selected.isNotEmpty()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
