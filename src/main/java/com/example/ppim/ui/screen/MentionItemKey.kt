/*
 * Keys each mention item by the member's user_id, ignoring its index.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.MentionMember

private fun MentionItemKey(index: Int, member: MentionMember): Any = member.user_id
