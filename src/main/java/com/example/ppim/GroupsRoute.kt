/*
 * Connects the groups list destination to navigation. invoke remembers five callbacks and passes
 * them by position to GroupsScreen. Back pops the stack, and the others push the group-detail,
 * create-group, group-requests and public-group-search destinations.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.GroupsScreen

internal class GroupsRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Only group detail takes an argument. The clicked id is built into the route through
        // createRoute, so the pushed entry carries that group's id.
        val onGroupClick = remember(navController) { { id: String ->
            navController.navigate(Screen.GroupDetail.createRoute(id))
        } }
        val onAddGroupClick = remember(navController) { { navController.navigate(Screen.CreateGroup.route) } }
        val onRequestsClick = remember(navController) { { navController.navigate(Screen.GroupRequests.route) } }
        val onSearchGroupClick = remember(navController) { { navController.navigate(Screen.SearchPublicGroup.route) } }
        GroupsScreen(onBackClick, onGroupClick, onAddGroupClick, onRequestsClick, onSearchGroupClick)
    }
}
