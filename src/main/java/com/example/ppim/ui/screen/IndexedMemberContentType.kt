package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupMemberDto

// Member rows have no content type; the item is still read at the index.
private class IndexedMemberContentType(
    private val items: List<GroupMemberDto>
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, because the item is read first.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
