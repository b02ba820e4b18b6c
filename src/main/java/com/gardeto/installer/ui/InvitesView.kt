/*
 * Shows the invite screen of the installer: a logo, a field for entering an invite by hand, a
 * sectioned list of stored install sites, the version text and a tap-to-dial support number. Three
 * LiveData streams from the view model drive it: integrity state, update state and the site list.
 * Observing them recomposes the screen and brings up a spinner or blocking dialogs over it.
 * Tapping a current site selects it in the view model and goes to the building screen. Expired
 * invites instead open a dialog that can delete them. Removals run on the IO dispatcher and then
 * post a filtered list back to the view model.
 */
package com.gardeto.installer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.gardeto.installer.EverConnect
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.network.data.Building
import com.gardeto.installer.network.data.InstallSite
import com.gardeto.installer.network.data.LCE
import com.gardeto.installer.ui.subviews.ListView
import com.gardeto.installer.ui.subviews.Spinner
import io.mockk.every
import io.mockk.mockk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val INVITE_ARG = "inviteId"
/**
 * Route pattern whose placeholder is filled from the argument named by INVITE_ARG; invitesRoute
 * builds the matching concrete path.
 */
const val INVITES_ROUTE = "InvitesRoute/{$INVITE_ARG}"
/**
 * For example, "abc" gives "InvitesRoute/abc".
 */
fun invitesRoute(inviteId: String) = "InvitesRoute/${inviteId}"

@Composable
fun InvitesView(
    prefilledInvite: String? = null,
    viewModel: InstallerViewModel,
    navController: NavHostController
) {
    // Each value is null until its LiveData first emits, which is why every use below goes through
    // a null-safe call.
    val integrityLce = viewModel.integrityLce.observeAsState().value
    val updateLce = viewModel.updateLce.observeAsState().value
    val invites = viewModel.installSites.observeAsState().value

    val appContext = LocalContext.current.applicationContext
    val coroutineScope = rememberCoroutineScope()
    // The device id is handed to integrity validation when the user retries from the failure
    // dialog.
    val androidId = Settings.Secure.getString(
        LocalContext.current.contentResolver,
        Settings.Secure.ANDROID_ID
    )
    // Holds the invite id of the expired invite whose dialog is open; null means no dialog is
    // shown.
    var showExpiredDialogForInviteId: String? by remember { mutableStateOf(null) }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Only the first matching branch runs, so at most one spinner appears even when both
        // checks are loading.
        when {
            integrityLce?.loading == true -> {
                Spinner()
            }
            updateLce?.loading == true -> {
                Spinner()
            }
        }

        // The error is a string resource id, resolved here into the dialog title.
        integrityLce?.error?.let {
            IntegrityFailedDialog(stringResource(it), viewModel, androidId!!, appContext!!)
        }

        // The update state's content is the download URL opened by the dialog's update button.
        updateLce?.content?.let {
            UpdateRequiredDialog(viewModel, it, appContext!!)
        }

        showExpiredDialogForInviteId?.let { inviteId ->
            AlertDialog(
                onDismissRequest = { showExpiredDialogForInviteId = null },
                confirmButton = {
                    TextButton(onClick = {
                        coroutineScope.launch(Dispatchers.IO) {
                            EverConnect.delete(listOf(inviteId))
                            // The stored site goes too, or it would be listed again on the next start.
                            viewModel.installSites.value?.find { it.inviteId == inviteId }?.let { EverConnect.delete(it) }
                            // postValue is used because this runs on the IO dispatcher, not the
                            // main thread. The filter reads the list as it stands after the
                            // deletes.
                            viewModel.installSites.postValue(
                                viewModel.installSites.value?.filterNot { it.inviteId == inviteId }

                            )
                            // The dialog is cleared only after the deletes have run, so it stays
                            // open until removal finishes.
                            showExpiredDialogForInviteId = null
                        }
                    }) {
                        Text(stringResource(R.string.remove))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showExpiredDialogForInviteId = null
                    }) {
                        Text(stringResource(R.string.ok))
                    }
                },
                title = {
                    Text(stringResource(R.string.this_invite_has_expired))
                }

            )
        }
    }

    // The Box above and this Column are emitted one after the other into the caller's layout
    // rather than nested.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Image(
            painter = painterResource(R.drawable.ic_gardeto_name_logo),
            contentDescription = stringResource(R.string.logo),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentScale = ContentScale.FillWidth
        )

        ManualAddInstallView(
            onAddClick = { inviteId ->
                navController.navigate(disclaimerRoute(inviteId.split("/").last()))
            },
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            initialText = prefilledInvite ?: ""
        )

        // Section titles are the localized strings themselves. groupBy keeps first-seen order, so
        // if the first site is expired, the expired section is listed first. An empty list gives
        // no sections, and a null list hides the list entirely.
        val sites = invites?.groupBy {
            if (it.isExpired) {
                stringResource(R.string.expired_invites)
            } else {
                stringResource(R.string.invites)
            }
        }

        if (sites != null) {
            ListView(
                sections = sites,
                onClick = { item ->
                    val site = item as? InstallSite ?: return@ListView
                    if (site.isExpired) {
                        // Expired sites cannot be opened; they only bring up the removal dialog.
                        showExpiredDialogForInviteId = site.inviteId
                    } else {
                        // The selection must be stored before navigating, because the building
                        // screen gets no site argument in its route.
                        viewModel.selectSite(site)
                        navController.navigate(BUILDING_ROUTE)
                    }
                },
                onRemove = { item ->
                    val site = item as? InstallSite ?: return@ListView

                    coroutineScope.launch(Dispatchers.IO) {
                        // Both the site and its invite id are deleted. Every list entry sharing
                        // that invite id is then filtered out of the posted list.
                        EverConnect.delete(site)
                        EverConnect.delete(listOf(site.inviteId))
                        viewModel.installSites.postValue(viewModel.installSites.value?.filterNot { it.inviteId == site.inviteId })
                    }
                },
                modifier = Modifier.weight(1f).padding(bottom = 8.dp),
            )
        }

        Text(
            "1.0.0",
            modifier = Modifier.padding(start = 16.dp)
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val techSupportNumber = stringResource(R.string.tech_support_number)
            // The support number is put into the tel_intent format string, and the result is
            // parsed as the dial URI.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(
                stringResource(R.string.tel_intent, techSupportNumber)
            ))
            val context = LocalContext.current

            // Two equal-weight spacers, this one and the last, centre the label and number within
            // the row.
            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = stringResource(R.string.support),
                modifier = Modifier.alignByBaseline()
            )
            TextButton(
                onClick = { context.startActivity(intent) },
                modifier = Modifier.alignByBaseline(),
            ) {
                Text(techSupportNumber)
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun IntegrityFailedDialog(
    message: String,
    viewModel: InstallerViewModel,
    androidId: String,
    appContext: Context,
) {
    // Dismissing the dialog and pressing retry both rerun validation. The dialog stays up for as
    // long as the integrity state still holds an error.
    AlertDialog(
        onDismissRequest = {
            viewModel.validateAppIntegrity(androidId, appContext)
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.validateAppIntegrity(androidId, appContext)
                },
            ) {
                Text(stringResource(R.string.retry))
            }
        },
        title = {
            Text(message)
        }
    )
}

@Composable
private fun UpdateRequiredDialog(
    viewModel: InstallerViewModel,
    url: String,
    appContext: Context
) {
    AlertDialog(
        onDismissRequest = {
            viewModel.updateLce.postValue(LCE(false, null))
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    // Started from the application context, which needs a new task.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    appContext.startActivity(i)
                },
            ) {
                Text(stringResource(R.string.update))
            }
        },
        title = {
            Text(stringResource(R.string.update_required))
        },
        text = {
            Text(stringResource(R.string.this_app_needs_to_be_updated))
        },
    )
}

@Preview
@Composable
private fun PreviewInvitesView() {
    // A relaxed mock returns defaults for anything not stubbed, so only the values the screen
    // reads need stubbing.
    val viewModel = mockk<InstallerViewModel>(relaxed = true)
    every { viewModel.integrityLce } returns MutableLiveData(LCE(false))
    every { viewModel.updateLce } returns MutableLiveData(LCE(false))
    // Four sites, 0 to 3. The modulo test marks 0 and 3 expired, so both sections appear, with the
    // expired one first.
    val sites = (0..3).map {
        mockk<InstallSite>(relaxed = true).apply {
            val building = mockk<Building>(relaxed = true)
            every { building.name } returns "Building $it"
            every { inviteId } returns "Install site $it"
            // this@apply names the mocked site's property, since a bare building would be the
            // local val above.
            every { this@apply.building } returns building
            every { isExpired } returns (it % 3 == 0)
        }
    }
    every { viewModel.installSites } returns MutableLiveData(sites)

    MaterialTheme {
        InvitesView(viewModel = viewModel, navController = rememberNavController())
    }
}
