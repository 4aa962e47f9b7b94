package com.example.ppim.ui.viewmodel

/**
 * Exact, case-sensitive match; any other action, including empty, returns false.
 */
internal fun shouldRefreshBlacklistForRelationAction(action: String): Boolean {
    return action == "blocked" ||
        action == "unblocked" ||
        action == "remark_changed" ||
        action == "deleted"
}
