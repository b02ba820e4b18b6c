/*
 * The single activity that starts the app. It shows the splash screen and gets the
 * InstallerViewModel from Koin. It then starts the integrity check and the update check and builds
 * the Compose navigation graph. Every destination receives the same ViewModel and NavController,
 * so screens share site and submission state through it. The invites screen is the start
 * destination and also handles invite links on any domain in VALID_DOMAINS, passing the invite id
 * to InvitesView.
 */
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
import com.gardeto.installer.ui.BUILDING_ROUTE
import com.gardeto.installer.ui.BuildingView
import com.gardeto.installer.ui.CIRCUIT_ARG
import com.gardeto.installer.ui.CIRCUIT_ROUTE
import com.gardeto.installer.ui.CircuitView
import com.gardeto.installer.ui.DISCLAIMER_ARG
import com.gardeto.installer.ui.DISCLAIMER_ROUTE
import com.gardeto.installer.ui.DisclaimerView
import com.gardeto.installer.ui.INVITES_ROUTE
import com.gardeto.installer.ui.INVITE_ARG
import com.gardeto.installer.ui.InvitesView
import com.gardeto.installer.ui.SUBMISSION_ROUTE
import com.gardeto.installer.ui.SubmissionView
import org.koin.androidx.viewmodel.ext.android.viewModel

class NavActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()

        // The delegate ties the ViewModel to this activity, so one instance serves every
        // destination below.
        val viewModel : InstallerViewModel by viewModel()

        // The non-null assertion throws if the system returns no ANDROID_ID, which ends onCreate.
        val androidID: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)!!

        // Both checks run asynchronously and report through LiveData, so the UI below is built
        // without waiting for them.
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
                // Navigation starts on the invites screen, and the back stack grows from there.
                NavHost(navController, INVITES_ROUTE) {
                    composable(
                        route = INVITES_ROUTE,
                        deepLinks = VALID_DOMAINS.map { domain ->
                            navDeepLink { uriPattern = "${domain}invite/{inviteId}" }
                        }
                    ) { backStack ->
                        val inviteIdNavArg: String? = backStack.arguments?.getString(INVITE_ARG)
                        InvitesView(inviteIdNavArg, viewModel, navController)
                    }
                    composable(BUILDING_ROUTE) { BuildingView(viewModel, navController) }
                    composable(SUBMISSION_ROUTE) { SubmissionView(viewModel, navController) }
                    // The circuit id comes from the route argument; if it is missing, nothing is
                    // drawn.
                    composable(CIRCUIT_ROUTE, arguments = listOf(navArgument(CIRCUIT_ARG) { type = NavType.StringType } )) { backStack ->
                        backStack.arguments?.getString(CIRCUIT_ARG)?.let { CircuitView(it, viewModel, navController) }
                    }
                    // The disclaimer screen likewise draws only when its string argument is
                    // present.
                    composable(DISCLAIMER_ROUTE, arguments = listOf(navArgument(DISCLAIMER_ARG) { type = NavType.StringType } )) { backStack ->
                        backStack.arguments?.getString(DISCLAIMER_ARG)?.let { DisclaimerView(it, viewModel, navController) }
                    }
                }
            }
        }
    }

}
