/*
 * Filters groups by a case-insensitive substring match of the query against name and description
 * joined by one space.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.GroupEntity

internal class FilteredGroupsFilter {
    operator fun invoke(groups: List<GroupEntity>, query: String): List<GroupEntity> {
        // A blank query such as "  " returns the input list itself, unfiltered.
        if (query.isBlank()) return groups
        return groups.filter {
            // Null fields are dropped before joining, so name "Chess Club" with description
            // "Weekly games" yields "chess club weekly games", which also matches "club week"
            // across both fields.
            val searchText = listOfNotNull(it.name, it.description).joinToString(" ").lowercase()
            val q = query.lowercase()
            searchText.contains(q)
        }
    }
}
