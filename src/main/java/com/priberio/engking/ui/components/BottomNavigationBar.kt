/*
 * Draws a bottom navigation bar whose selected item follows the NavController's current back stack
 * entry. On each recomposition it reads the current route and builds the item list. An item is
 * marked selected when its route equals that route, and the same comparison picks the icon tint. A
 * click first passes the target route to the optional onBeforeNavigate callback and then
 * navigates, so the callback runs before the back stack changes.
 */
package com.priberio.engking.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState

/**
 * Used as the label color of the selected item.
 */
private val NavigationSelectedText = Color(color = 0xFF565656)
/**
 * Applied to the selected icon through ColorFilter.tint, because Image does not read the content
 * color that NavigationBarItem provides.
 */
private val NavigationSelectedIcon = Color(color = 0xFF5E5E5E)

/**
 * 底部导航栏组件
 * 
 * 特性：
 * - 使用 Material Design 3 的 BottomAppBar
 * - 支持2个导航项：首页、我
 * - 状态感知的图标变化（选中/未选中）
 * 
 * @param navController 导航控制器
 * @param onBeforeNavigate 导航前的回调函数，参数为目标路径
 */
@Composable
fun BottomNavigationBar(
    navController: NavController,
    onBeforeNavigate: ((String) -> Unit)? = null
) {
    // 获取当前导航状态
    val navBackStackEntry = navController.currentBackStackEntryAsState().value
    // Null when the back stack is empty or the destination has no route, so then no item is shown
    // as selected.
    val currentRoute = navBackStackEntry?.destination?.route

    // Places a 1 dp divider line directly above the app bar.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(color = 0xFFE3E3E3))
        )

        BottomAppBar(
            containerColor = Color(color = 0xFFF6F6F6),
            contentColor = Color(color = 0xFFFFC107).copy(alpha = 0.7f)
        ) {
            //底部导航图标
            val bottomNavigationItems = BottomNavigationItem().bottomNavigationItems()
            // Draws items in list order, so the first entry is leftmost.
            bottomNavigationItems.forEach { item ->
                var isSelected = currentRoute == item.route
                // isSelected drives the indicator and the label color, while the icon tint below
                // repeats the same route check.
                NavigationBarItem(
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Color.Red,
                        selectedTextColor = NavigationSelectedText,
                        indicatorColor = Color(0xFFFFC107).copy(alpha = 0.7f),
                        unselectedIconColor = Color.Gray,
                        disabledIconColor = Color(0xFFC8C8C8)
                    ),
                    selected = isSelected,
                    onClick = {
                        // 导航前回调
                        onBeforeNavigate?.invoke(item.route)

                        navController.navigate(item.route) {
                            // Pops back to the graph's start destination, and inclusive removes
                            // that destination too, so switching tabs does not grow the stack; for
                            // example, with Home as the start, going from Home to My leaves only
                            // My.
                            popUpTo(navController.graph.findStartDestination().id) {
                                inclusive = true
                            }
                            // Tapping the tab already on top does not push a second copy of it.
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    icon = {
                        Image(
                            painter = painterResource(item.icon),
                            contentDescription = item.label,
                            colorFilter = ColorFilter.tint(
                                if (currentRoute == item.route) {
                                    NavigationSelectedIcon
                                } else {
                                    // Unselected icons get a dark gray at 52% opacity instead of
                                    // unselectedIconColor, which Image ignores.
                                    Color(color = 0xFF242424).copy(alpha = 0.52f)
                                }
                            )
                        )
                    },
                    label = {
                        Text(item.label)
                    },
                )
            }
        }
    }
}
