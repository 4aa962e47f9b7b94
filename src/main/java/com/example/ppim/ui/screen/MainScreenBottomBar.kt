package com.example.ppim.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.ui.MainTab
import com.example.ppim.ui.theme.Dimensions

@Composable
internal fun MainScreenBottomBar(
    tabs: List<MainTab>,
    navBackStackEntry: State<NavBackStackEntry?>,
    navController: NavHostController,
    conversationsUnreadCount: State<Int>,
    contactsUnreadCount: State<Int>,
    dynamicPostRedDot: State<DynamicPostRedDot?>
) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = Dimensions.elevationSmall
    ) {
        val navDestination = navBackStackEntry.value?.destination
        
        tabs.forEach { tab ->
            // 当前目的地层级中包含该标签页路由时视为选中
            val selected = navDestination?.hierarchy?.any { it.route == tab.route } == true
            
            val navColors = NavigationBarItemDefaults.colors(
                selectedIconColor = MaterialTheme.colorScheme.primary,
                selectedTextColor = MaterialTheme.colorScheme.primary,
                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            val onClick = remember(tab, selected, navController) {
                {
                    val shouldNavigate = shouldNavigateMainTabOnClick(
                        isDynamicTab = tab == MainTab.Dynamic,
                        isSelected = selected
                    )
                    
                    if (shouldNavigate) {
                        navController.navigate(tab.route) {
                            // 避免构建大量的返回栈
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            // 避免多个相同的目标堆积在返回栈上
                            launchSingleTop = true
                            // 恢复状态
                            restoreState = true
                        }
                    }
                }
            }
            
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = {
                    MainScreenNavIcon(
                        tab = tab,
                        selected = selected,
                        conversationsUnreadCount = conversationsUnreadCount,
                        contactsUnreadCount = contactsUnreadCount,
                        dynamicPostRedDot = dynamicPostRedDot
                    )
                },
                label = {
                    MainScreenNavLabel(tab)
                },
                colors = navColors
            )
        }
    }
}
