package com.gardeto.installer

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.gardeto.installer.network.data.LCE
import com.gardeto.installer.ui.BuildingView
import com.gardeto.installer.ui.CircuitView
import com.gardeto.installer.ui.DisclaimerView
import com.gardeto.installer.ui.InvitesView
import com.gardeto.installer.ui.SubmissionView
import org.koin.androidx.viewmodel.ext.android.viewModel

class NavActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()

        val viewModel : InstallerViewModel by viewModel()

        // The !! throws if the platform returns no ANDROID_ID.
        val androidID: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)!!

        viewModel.validateAppIntegrity(androidID, applicationContext)
        // When an update is needed, content carries the update URL, and cached invites are
        // never fetched. Otherwise the content is cleared first, then the fetch starts.
        InstallerApplication.checkIfUpdateNeeded(
            needsUpdateHandler = {
                viewModel.updateLce.postValue(LCE(loading = false, content = it))
            },
            noUpdatesHandler = {
                viewModel.updateLce.postValue(LCE(loading = false, content = null))
                viewModel.fetchCachedInvitesAndInstallSites()
            }
        )

        setContent {
            MaterialTheme {
                val navController: NavHostController = rememberNavController()
                // The start route and the deep-link route are the same string, so a matching link
                // opens InvitesView with the inviteId from its path.
                NavHost(navController, "InvitesRoute/{inviteId}") {
                    composable(
                        route = "InvitesRoute/{inviteId}",
                        deepLinks = VALID_DOMAINS.map { domain ->
                            navDeepLink { uriPattern = "${domain}invite/{inviteId}" }
                        }
                    ) { backStack ->
                        val inviteIdNavArg: String? = backStack.arguments?.getString("inviteId")
                        // inviteIdNavArg can be null, so InvitesView must handle a missing id.
                        InvitesView(inviteIdNavArg, viewModel, navController)
                    }
                    composable("BuildingRoute") { BuildingView(viewModel, navController) }
                    composable("SubmissionRoute") { SubmissionView(viewModel, navController) }
                    composable("CircuitRoute/{circuitId}", arguments = listOf(navArgument("circuitId") { type = NavType.StringType } )) { backStack ->
                        backStack.arguments?.getString("circuitId")?.let { CircuitView(it, viewModel, navController) }
                    }
                    composable("DisclaimerRoute/{inviteId}", arguments = listOf(navArgument("inviteId") { type = NavType.StringType } )) { backStack ->
                        backStack.arguments?.getString("inviteId")?.let { DisclaimerView(it, viewModel, navController) }
                    }
                }
            }
        }
    }

}
