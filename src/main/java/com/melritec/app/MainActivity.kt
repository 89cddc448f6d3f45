/*
 * Hosts the app's single Compose navigation graph. The activity turns on edge-to-edge drawing and
 * sets the themed content. AppNavigation then holds the shared view models, a session-preferences
 * handle and an authReady flag. One effect re-applies orientation and system-bar styling on every
 * route change, and a second runs once to check a saved token or log in as a guest before setting
 * authReady, which the home screen receives. Screens never navigate by themselves: each gets
 * callbacks that push, pop or replace routes on the one shared controller.
 */
package com.melritec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.melritec.app.ui.theme.WxgxTheme
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.melritec.app.exploration.MarketScreen
import com.melritec.app.models.LoginResponse
import com.melritec.app.models.SessionResponse
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.services.APIClient
import com.melritec.app.services.ApiException
import com.melritec.app.services.WorldService
import com.melritec.app.ui.screens.AccountScreen
import com.melritec.app.ui.screens.DiscoverScreen
import com.melritec.app.ui.screens.HomeScreen
import com.melritec.app.ui.screens.ScriptScreen
import com.melritec.app.ui.screens.SettingsScreen
import com.melritec.app.ui.screens.StreamPlayScreen
import com.melritec.app.ui.screens.TutorialScreen
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.update.AppUpdateViewModel
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.util.UUID
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Called before setContent so the window is already edge-to-edge when AppNavigation is
        // first composed.
        enableEdgeToEdge()
        
        setContent {
            WxgxTheme {
                AppNavigation()
            }
        }
    }
}

@Composable
fun AppNavigation() {
    // Both view models are obtained here, above the NavHost, so they are scoped to the activity
    // and every destination below receives the same instances rather than one per back-stack
    // entry.
    val appUpdateViewModel: AppUpdateViewModel = viewModel()
    val appPreferences: AppPreferences = viewModel()
    val navController = rememberNavController()
    val context = LocalContext.current
    // Remembered so the lookup happens once. WxgxApplication restores the auth token from this
    // same "wxgx_session" file, and it also keeps the guest login code.
    val sessionPrefs = remember {
        context.getSharedPreferences("wxgx_session", Context.MODE_PRIVATE)
    }
    // Starts false and is set true exactly once by the session effect, whether or not login
    // succeeded; HomeScreen reads it on each recomposition.
    val authReady = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, such as "streamPlay/{worldId}/{worldName}", not the filled-in
    // path, which is why a prefix check is enough below. Every navigation changes it and restarts
    // the effect.
    val currentRoute = backStackEntry?.destination?.route

    // Update orientation + system bars based on MAIN screen route only
    // currentRoute=null on first launch → treat as "home" (portrait)
    LaunchedEffect(currentRoute) {
        val activity = context as Activity
        // Landscape only for stream play and night market
        val isLandscape = currentRoute?.startsWith("streamPlay/") == true
                || currentRoute == "nightmarket"
        // For example, navigating to "nightmarket" requests sensor landscape, and popping back to
        // "home" requests portrait again, because each route change re-runs this whole block.
        activity.requestedOrientation = if (isLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Set system bar colors AND manage visibility
        activity.window.statusBarColor = DarkBackground.toArgb()
        activity.window.navigationBarColor = DarkBackground.toArgb()
        val insetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Setting both appearance flags to false gives light icons on the dark bars, and it is
        // redone on every route so both orientations look the same.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        if (isLandscape) {
            // Hide system bars on the fullscreen landscape screens
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // With the transient behavior, an edge swipe shows the bars briefly and they hide
            // again on their own, without leaving fullscreen.
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // Show system bars
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Before the first destination is resolved, currentRoute is null, which the effect above
    // treats as portrait. The tutorial comes first until it has written "tutorial_completed".
    val startDestination = remember {
        // Read once and remembered, so finishing the tutorial does not change the graph's start
        // destination; the tutorial leaves by navigating and popping itself instead.
        if (context.getSharedPreferences("wxgx", Context.MODE_PRIVATE).getBoolean("tutorial_completed", false)) "home" else "tutorial"
    }

    // Session init: validate saved token first, fall back to guest login only when needed.
    LaunchedEffect(Unit) {
        // hasToken can already be true here from the token WxgxApplication restored at process
        // start.
        if (APIClient.hasToken) {
            try {
                // The session check gets 5000 ms. If it has not answered by then, the timeout is
                // swallowed below and the saved token stays as it is.
                withTimeout(5000) {
                    APIClient.request<SessionResponse>("/auth/session")
                }
            } catch (e: TimeoutCancellationException) {
                // Keep startup responsive; the token is kept.
            } catch (e: CancellationException) {
                // This branch comes after the TimeoutCancellationException branch, which is itself
                // a CancellationException, so only a real cancellation of this effect reaches here
                // and is rethrown to stop the coroutine.
                throw e
            } catch (e: ApiException) {
                // Only a 401 discards the token, which makes the next check fall through to guest
                // login; any other status leaves the token in place.
                if (e.statusCode == 401) APIClient.clearToken()
            } catch (e: Exception) {
                // Keep the token on other errors during startup.
            }
        }
        // Checked again because the 401 branch may have just cleared the token.
        if (APIClient.hasToken) {
            authReady.value = true
            return@LaunchedEffect
        }

        try {
            // The guest code is made once and stored, so every later guest login on this install
            // sends the same code instead of a new random one.
            val loginCode = sessionPrefs.getString("guest_login_code", null)
                ?: UUID.randomUUID().toString().also {
                    sessionPrefs.edit().putString("guest_login_code", it).apply()
                }
            val response: LoginResponse = WorldService.login(loginCode)
            try {
                // The token is kept in APIClient for this process and written to "auth_token",
                // which is what WxgxApplication reads on the next start.
                APIClient.setToken(response.token)
                sessionPrefs.edit().putString("auth_token", response.token).apply()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Token unavailable
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Login failed — still show UI; screens handle gracefully
        }
        // Reached after success and after any failure other than cancellation, so the home screen
        // is never left waiting on authReady.
        authReady.value = true
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // popUpTo with inclusive removes the tutorial from the back stack, so Back from home
        // leaves the app instead of returning to the tutorial.
        composable("tutorial") {
            // The tutorial completes from the speech engine's callback thread, so the navigation is
            // moved onto the main thread.
            TutorialScreen(onComplete = {
                scope.launch { navController.navigate("home") { popUpTo("tutorial") { inclusive = true } } }
            })
        }
        composable("home") {
            HomeScreen(
                authReady = authReady.value,
                preferences = appPreferences,
                onAccount = { navController.navigate("account") },
                onSettings = { navController.navigate("settings") },
                onReadScript = { worldId -> navController.navigate("script/$worldId") },
                onNightMarket = { navController.navigate("nightmarket") },
                onStartActiveSession = { worldId, worldName ->
                    if (worldId == "story-paper-spirits") {
                        // Starting the world "story-paper-spirits" opens the landscape market
                        // screen rather than a stream route.
                        navController.navigate("nightmarket")
                    } else {
                        // The name becomes a path segment, so it is URI-encoded; a name with "/"
                        // would otherwise split into extra segments and fail to match the route.
                        navController.navigate("streamPlay/$worldId/${Uri.encode(worldName)}")
                    }
                },
                onDiscover = { navController.navigate("discover") }
            )
        }
        composable("discover") {
            DiscoverScreen(onNavigateToStreamPlay = { worldId ->
                // A path argument cannot be left out, so the route's default name is passed.
                navController.navigate("streamPlay/$worldId/${Uri.encode("无尽想想")}")
            })
        }
        // If the worldId argument is missing, the let block is skipped and nothing is composed for
        // this entry.
        composable("script/{worldId}", arguments = listOf(navArgument("worldId") { type = NavType.StringType })) { entry ->
            entry.arguments?.getString("worldId")?.let { worldId ->
                ScriptScreen(
                    worldId = worldId,
                    onBack = { navController.popBackStack() },
                    onNavigateToStreamPlay = { id, worldName ->
                        navController.navigate("streamPlay/$id/${Uri.encode(worldName)}") {
                            // popUpTo("home") without inclusive pops the script screen and
                            // anything else above home, so Back from the stream returns straight
                            // to home.
                            popUpTo("home")
                        }
                    },
                    onNightMarket = { navController.navigate("nightmarket") }
                )
            }
        }
        composable("streamPlay/{worldId}/{worldName}", arguments = listOf(
            navArgument("worldId") { type = NavType.StringType },
            navArgument("worldName") { type = NavType.StringType; defaultValue = "无尽想想" }
        )) { entry ->
            entry.arguments?.getString("worldId")?.let { worldId ->
                val worldName = entry.arguments?.getString("worldName") ?: "无尽想想"
                // Navigation decodes path arguments, so worldName arrives as the original text
                // that was passed to Uri.encode.
                StreamPlayScreen(
                    worldId = worldId,
                    worldName = worldName,
                    preferences = appPreferences,
                    onBack = { navController.popBackStack() }
                )
            }
        }
        composable("account") {
            AccountScreen(
                preferences = appPreferences,
                onBack = { navController.popBackStack() }
            )
        }
        composable("settings") {
            SettingsScreen(
                preferences = appPreferences,
                appUpdateViewModel = appUpdateViewModel,
                onBack = { navController.popBackStack() }
            )
        }
        // Reached from both home and the script screen; its route is the one the orientation
        // effect treats as landscape.
        composable("nightmarket") {
            MarketScreen(
                preferences = appPreferences,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
