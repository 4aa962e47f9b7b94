/*
 * Returns null for every mention item, so no content type is assigned.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.MentionMember

private fun MentionItemContentType(index: Int, member: MentionMember): String? = null
