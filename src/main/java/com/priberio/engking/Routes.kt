/*
 * Lists the fixed navigation destinations, each with the route string NavHost matches on, an icon
 * resource and a display title.
 */
package com.priberio.engking

sealed class Routes(val route: String, var icon: Int, var title: String) {
    object Home : Routes("Home", R.drawable.ic_home, "Home")
    object My : Routes("My", R.drawable.account_circle_24, "My")
    /**
     * An icon of 0 means no drawable; only Home and My carry real icons.
     */
    object Login : Routes("Login", 0,"Login")
    object Register : Routes("Register", 0,"Register")
    object PrivacyPolicy : Routes("PrivacyPolicy", 0,"隐私协议")
    object TermsOfService : Routes("TermsOfService", 0,"服务条款")

    object Feedback : Routes("Feedback", 0,"意见提交")
}
