/*
 * Wraps a key function taking an index and a member into one taking only the index, reading the
 * member from the list at that position.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupMemberDto

private class IndexedMemberKey(
    private val key: (Int, GroupMemberDto) -> Any,
    private val items: List<GroupMemberDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
