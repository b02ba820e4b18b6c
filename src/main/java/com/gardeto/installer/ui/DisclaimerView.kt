/*
 * Shows a disclaimer screen, reached through a navigation route that carries an invite id, and
 * lets the user accept or decline it. The title and body text come from string resources, and
 * weighted spacers lay out the column. Declining only pops the back stack. Agreeing first asks the
 * view model for the install site of the invite and then pops, so the request is made before the
 * screen is left.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.gardeToButtonColors
import io.mockk.mockk

/**
 * Argument key; it must match the placeholder name inside DISCLAIMER_ROUTE for the navigation
 * argument to resolve.
 */
const val DISCLAIMER_ARG = "inviteId"

const val DISCLAIMER_ROUTE = "DisclaimerRoute/{$DISCLAIMER_ARG}"

/**
 * Fills the route pattern, so inviteId "abc" gives "DisclaimerRoute/abc"; keep the prefix in sync
 * with DISCLAIMER_ROUTE.
 */
fun disclaimerRoute( inviteId:String) : String {
    return "DisclaimerRoute/$inviteId"
}

@Composable
fun DisclaimerView(
    inviteId: String,
    viewModel: InstallerViewModel,
    navController: NavController,
    modifier: Modifier = Modifier) {

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {


        Text(
            text = stringResource(id = R.string.disclaimer),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        // Together with the spacer below, this splits the leftover height equally, so the body
        // text sits midway between the title and the buttons.
        Spacer(modifier = Modifier.weight(1f))

        Text(text = stringResource(id = R.string.disclaimer_text))

        Spacer(modifier = Modifier.weight(1f))

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {

            // Paired with the trailing spacer, this shares the spare row width evenly to centre
            // the two buttons.
            Spacer(modifier = Modifier.weight(1f))

            Button(
                modifier = Modifier.padding(8.dp),
                colors = gardeToButtonColors(false),
                onClick = {
                    navController.popBackStack()
                }
            ) {
                Text(text = "Disagree")
            }

            Button(
                modifier = Modifier.padding(8.dp),
                colors = gardeToButtonColors(false),
                onClick = {
                    viewModel.getInstallSite(inviteId)
                    navController.popBackStack()
                }
            ) {
                Text(text = "Agree")
            }
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
@Preview
private fun PreviewDisclaimerView() {
    // The relaxed mock lets the preview call getInstallSite without stubbing.
    val vm = mockk<InstallerViewModel>(relaxed = true)

    MaterialTheme() {
        DisclaimerView("InstallId",vm, navController =  rememberNavController())
    }
}
