/*
 * Binds a member to a callback as a no-argument function that passes that member to onSelect when
 * invoked.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.MentionMember

private class MemberSelectAction(
    private val onSelect: (MentionMember) -> Unit,
    private val member: MentionMember
) : () -> Unit {
    override fun invoke() {
        onSelect(member)
    }
}
