/*
 * Builds the navigation graph and lays a privacy consent dialog over it. A consent flag read from
 * LocalPrivacyConsent controls two things: whether screen-view events are sent, and whether
 * PrivacyDialog is shown. Once consent is true, each route change sends one usage event.
 */
package com.priberio.engking

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.priberio.engking.datastore.LocalPrivacyConsent
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.ui.screen.Home
import com.priberio.engking.ui.screen.My
import com.priberio.engking.ui.screen.PrivacyDialog
import com.priberio.engking.ui.screen.ScreenFeedback
import com.priberio.engking.ui.screen.UserLogin
import com.priberio.engking.ui.screen.UserRegistration
import com.priberio.engking.ui.screen.settings.PrivacyPolicyScreen
import com.priberio.engking.ui.screen.settings.TermsOfServiceScreen
import com.priberio.engking.viewModel.EnglishViewModel

@Composable
fun ScreenMain(viewModel: EnglishViewModel) {
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val context = LocalContext.current
    // Starting at null keeps three states apart: null while the stored value loads, so neither the
    // dialog nor tracking fires yet; false shows the dialog; true enables tracking.
    val hasAgreedPrivacy by LocalPrivacyConsent.hasAgreedFlow(context).collectAsState(initial = null)
    // Reading the back stack as state recomposes this function on each navigation, which lets
    // currentRoute drive both the effect and the dialog check.
    val currentBackStackEntry = navController.currentBackStackEntryAsState().value
    val currentRoute = currentBackStackEntry?.destination?.route
    
    // 页面导航埋点
    LaunchedEffect(hasAgreedPrivacy, currentRoute) {
        // The effect restarts when either key changes, so agreeing while on a screen also logs
        // that screen once; for example, agreeing on Home sends screen_view with screen=Home.
        if (hasAgreedPrivacy == true) {
            currentRoute?.let { route ->
                LocalUsageStats.uploadAppEvent(context, "screen_view", mapOf("screen" to route))
            }
        }
    }
    
    NavHost(navController = navController, startDestination = Routes.Home.route) {
        composable(Routes.Home.route) {
            // Home gets a plain Boolean, so a null (still loading) consent is passed as false.
            Home(navController,viewModel, hasAgreedPrivacy == true)
        }
        composable(Routes.My.route) {
            My(navController, viewModel)
        }
        composable(Routes.Login.route) {
            UserLogin(navController, viewModel)
        }
        composable(Routes.Register.route) {
            UserRegistration(navController)
        }
        composable(Routes.PrivacyPolicy.route) {
            PrivacyPolicyScreen(navController)
        }
        composable(Routes.TermsOfService.route) {
            TermsOfServiceScreen(navController)
        }

        composable(Routes.Feedback.route) {
            ScreenFeedback(navController,viewModel)
        }
    }
    
    // 隐私权限对话框
    if (hasAgreedPrivacy == false && currentRoute != Routes.PrivacyPolicy.route && currentRoute != Routes.TermsOfService.route) {
        // The dialog is hidden on the policy and terms screens so those pages can be read without
        // it covering them; null consent shows no dialog.
        PrivacyDialog(navController)
    }
}
