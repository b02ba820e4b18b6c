/*
 * Draws the top bar for the element on screen and picks the title from the element's runtime type.
 * The back button hands the element to the view model before leaving the screen. The save button
 * asks the view model to send the selected install to the cloud, and it shows an icon for the view
 * model's current cloud status.
 */
package com.gardeto.installer.ui.subviews

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.network.data.Building
import com.gardeto.installer.network.data.Circuit

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GardetoTopBar(
    element: Any,
    viewModel: InstallerViewModel,
    navController: NavHostController,
) {
    // Read as Compose state, so each new cloudStatus value from the LiveData recomposes the bar.
    // The value is null until the first one arrives, and no status icon is drawn while it is null.
    val cloudStatus by viewModel.cloudStatus.observeAsState()
    // The title falls back to an empty string for any element that is not a Circuit, a Building or
    // a String.
    TopAppBar(
        title = {
            Text(
                when (element) {
                    is Circuit -> element.shownName()
                    is Building -> element.name
                    is String -> element
                    else -> ""
                }
            )
        },
        navigationIcon = {
            TextButton(onClick = {
                if (element is Building) {
                    // Polling stops only when leaving a Building. saveToModel runs for every
                    // element type before popBackStack, so the element reaches the view model
                    // before the previous screen appears.
                    viewModel.stopPolling()
                }
                viewModel.saveToModel(element)
                navController.popBackStack()
            }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.back),
                    tint = colorResource(R.color.gardeto_primary),
                    )
                Text(
                    text = stringResource(R.string.back),
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.gardeto_primary),
                    )
            }
        },
        actions = {
            TextButton(onClick = { viewModel.saveSelectedInstallToCloud() }) {
                Text(
                    text = stringResource(R.string.save),
                    modifier = Modifier.padding(end = 16.dp),
                    color = colorResource(R.color.gardeto_primary),
                    )
                // The status icon sits inside the save button, after its label.
                cloudStatus?.let {
                    Icon(
                        painterResource(it.icon),
                        contentDescription = stringResource(it.description),
                        tint = colorResource(R.color.gardeto_primary),
                        )
                }
            }
        },
    )
}
