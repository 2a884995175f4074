/*
 * Holds the label, drawable and route of one bottom bar entry. bottomNavigationItems is called on
 * a default instance and returns a fixed two-entry list, and that list's order sets the bar's
 * left-to-right order.
 */
package com.priberio.engking.ui.components

import com.priberio.engking.R
import com.priberio.engking.Routes

/**
 * 底部导航栏数据类
 * 
 * 定义底部导航栏的单个导航项
 * 
 * @param label 导航项标签
 * @param icon 导航项图标
 * @param route 导航路由
 */
data class BottomNavigationItem(
    val label: String = "",
    val icon: Int = R.drawable.ic_home,
    val route: String = ""
) {
    /**
     * 获取底部导航栏的导航项列表
     *
     * 包含两个导航项：首页、我
     *
     * @return 导航项列表
     */
    fun bottomNavigationItems(): List<BottomNavigationItem> {
        // Each route must equal a destination's route string exactly, since the bar marks
        // selection by equality.
        return listOf(
            BottomNavigationItem(
                "首页",
                icon = R.drawable.home_note,
                route = Routes.Home.route
            ),

            BottomNavigationItem(
                "我",
                icon = R.drawable.profile_outline,
                route = Routes.My.route
            )
        )
    }
}
