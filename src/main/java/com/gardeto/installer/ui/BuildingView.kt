/*
 * Renders the screen for the building of the currently selected install site: a header, a finalize
 * button, an add button and a sectioned list of the latest submission, circuits and garages. Data
 * reaches it from InstallerViewModel's selectedSite and submitStatusLCE LiveData, observed as
 * Compose state. The circuit list is kept in a remembered state and written back to
 * building.circuits on each add or remove, so the two stay in step. Dialogs and the bottom sheet
 * are opened and closed by local boolean states. Back navigation stops the view model's polling
 * before popping the back stack.
 */
package com.gardeto.installer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.gardeto.installer.CloudStatus
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.gardeToButtonColors
import com.gardeto.installer.network.data.Building
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.InstallSite
import com.gardeto.installer.network.data.Submission
import com.gardeto.installer.ui.subviews.GardetoTopBar
import com.gardeto.installer.ui.subviews.ListView
import io.mockk.every
import io.mockk.mockk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val BUILDING_ROUTE = "BuildingRoute"

/**
 * The scaffold is drawn only while selectedSite and its building are both non-null. Otherwise only
 * the back handler is installed. The opt-in is needed for ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BuildingView(
    viewModel: InstallerViewModel,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val showAddBottomSheet = remember { mutableStateOf(false) }
    val showFinalizeAlertDialog = remember { mutableStateOf(false) }
    // observeAsState yields null until the LiveData holds a value, so the first frames can show
    // nothing.
    val selectedSite by viewModel.selectedSite.observeAsState()
    val submitStatusLCE by viewModel.submitStatusLCE.observeAsState()
    selectedSite?.building?.let { building ->

        Scaffold(
            topBar = {
                GardetoTopBar(building, viewModel, navController)
            }
        ) { innerPadding ->
            val circuits = remember { mutableStateOf(building.circuits ?: listOf()) }
            // The circuits state just above is created once, on first composition, from
            // building.circuits, with null becoming an empty list. Later edits go through that
            // state, not through the building.
            Column(modifier.padding(innerPadding)) {
                BuildingHeaderView(selectedSite, Modifier.padding(16.dp))
                Row(modifier = Modifier.padding(16.dp)) {

                            // This button only opens the confirmation dialog. Finalizing starts
                            // from that dialog's confirm button.
                            Button(onClick = { showFinalizeAlertDialog.value = true }, colors = gardeToButtonColors(), content = { Text(text = stringResource(R.string.finalize)) })
                    // The weighted spacer takes the free width, which pushes the add button to the
                    // row's end.
                    Spacer(Modifier.weight(1f))
                    IconButton(
                        onClick = { showAddBottomSheet.value = true },
                        content = { Icon(Icons.Default.Add, null) }
                    )
                }
                // The map is rebuilt on every recomposition, and mutableMapOf keeps insertion
                // order. The sections are therefore added as submission, circuits, garages. For
                // example, with a submission and two circuits but null garages, two sections
                // result. An empty circuit list is left out, but an empty garage list still gets
                // its section. Titles that resolve to the same string overwrite each other.
                val items = mutableMapOf<String, List<Any>>()
                submitStatusLCE?.content?.let {
                    items[stringResource(R.string.latest_submission)] = listOf(it)
                }
                if (circuits.value.isNotEmpty()) {
                    items[stringResource(R.string.circuits_suffix, building.name)] = circuits.value
                }
                building.garages?.let { garages ->
                    items[stringResource(R.string.garages_suffix, building.name)] = garages
                }

                // A tapped Circuit opens its circuit route only when its id is non-null, and a
                // Submission opens the submission route. Any other item, such as a garage, does
                // nothing. On remove, building.circuits is reassigned even when the item is not a
                // Circuit.
                ListView(sections = items, onClick = {
                    (it as? Circuit)?.id?.let { circuitId ->
                        navController.navigate(circuitRoute(circuitId))
                    }
                    (it as? Submission)?.let {
                        navController.navigate(
                            SUBMISSION_ROUTE
                        )
                    }
                },
                    onRemove = {
                        if (it is Circuit) circuits.value =
                            circuits.value.toMutableList().apply { remove(it) }
                        building.circuits = circuits.value
                    })
            }
            // The error value is used as a string resource id for the dialog title. Both
            // dismissing and OK clear it in the view model, which is what hides the dialog.
            submitStatusLCE?.error?.let {
                AlertDialog(
                    onDismissRequest = { viewModel.clearSubmitStatusError() },
                    confirmButton = {
                        TextButton(onClick = { viewModel.clearSubmitStatusError() }) {
                            Text(text = stringResource(R.string.ok))
                        }
                    },
                    title = { Text(text = stringResource(it)) }
                )

            }
            // Confirming runs finalizeCommission on Dispatchers.IO in the composition's scope. The
            // dialog closes only after that call returns, and the job is cancelled if this screen
            // leaves composition.
            if (showFinalizeAlertDialog.value) {
                AlertDialog(onDismissRequest = { showFinalizeAlertDialog.value = false }, confirmButton = {
                    TextButton(onClick = { coroutineScope.launch(Dispatchers.IO) {
                        viewModel.finalizeCommission()
                        showFinalizeAlertDialog.value = false
                    } }) {
                        Text(text = stringResource(R.string.yes_finalize))
                    }
                }, dismissButton = {
                    TextButton(onClick = { showFinalizeAlertDialog.value = false }) {
                        Text(text = stringResource(R.string.no))
                    }
                } , title = { Text(text = stringResource(R.string.finalize_commission)) }, text = { Text(text = stringResource(R.string.are_you_sure_you_re_ready_to_finalize))})
            }
            // Dismissing the sheet without choosing a type only hides it. Choosing a type appends
            // the circuit, syncs building.circuits, closes the sheet and then navigates if the new
            // circuit already has an id.
            if (showAddBottomSheet.value) {
                ModalBottomSheet({ showAddBottomSheet.value = false }) {
                    // One button per circuit type that can be added to the building. Tapping one
                    // adds a new circuit of that type and opens it.
                    Column {
                        Circuit.CircuitType.entries.forEach { childType ->
                            TextButton(onClick = {
                                val new = Circuit(uid = Circuit.generateUid(childType), type = childType)
                                circuits.value += new
                                building.circuits = circuits.value
                                showAddBottomSheet.value = false
                                new.id?.let { navController.navigate(circuitRoute(it)) }
                            }) {
                                // The label is the raw enum constant name, not a string resource.
                                Text(childType.name)
                            }
                        }
                    }
                }
            }
        }

    }
    // The handler is registered whether or not a building is shown, so back always stops polling
    // before leaving.
    BackHandler {
        viewModel.stopPolling()
        navController.popBackStack()
    }
}

/**
 * Each header line appears only when its source is non-null. The orange modem warning shows only
 * for a count above zero, and the plural form is picked by that count and the locale. In English,
 * 1 uses the singular form and 2 the plural.
 */
@Composable
private fun BuildingHeaderView(site: InstallSite?, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        site?.building?.let { building ->
            Text(
                stringResource(
                    R.string.street_city_state_zip,
                    building.streetAddress,
                    building.city,
                    building.state,
                    building.zipcode
                )
            )
        }
        site?.email?.let { Text(it) }
        site?.building?.garagesWithoutActivatedModem()?.let { garagesWithoutModem ->
            if (garagesWithoutModem > 0) {
                Text(
                    modifier = Modifier.background(color = colorResource(R.color.orange)),
                    text = pluralStringResource(
                        id = R.plurals.garage_modem_warning,
                        count = garagesWithoutModem
                    )
                )
            }
        }
    }
}

/**
 * Relaxed mocks answer every unstubbed call with a default, so only the fields the screen visibly
 * shows are stubbed.
 */
@Composable
@Preview(showBackground = true)
private fun PreviewBuildingView() {
    // One mock circuit is made per circuit type, and its shownName returns the type name so each
    // list row is labelled.
    val circuits = Circuit.CircuitType.entries.map { type ->
        mockk<Circuit>(relaxed = true).apply {
            every { this@apply.type } returns type
            every { shownName() } returns type.name
        }
    }
    val installSite = mockk<InstallSite>(relaxed = true)
    val building = mockk<Building>(relaxed = true)
    every { building.streetAddress } returns "123 Example Ave"
    every { building.city } returns "Sampleton"
    every { building.state } returns "ST"
    every { building.zipcode } returns "00000"
    // A count of 2 makes the header's modem warning visible in the preview.
    every { building.garagesWithoutActivatedModem() } returns 2
    every { building.circuits } returns circuits
    every { installSite.email } returns "installer@mail.example"
    every { installSite.building } returns building
    // MutableLiveData created with a value lets observeAsState deliver the site on the first
    // frame, so the scaffold renders at once.
    val vm = mockk<InstallerViewModel>(relaxed = true) {
        every { selectedSite } returns MutableLiveData(installSite)
        every { cloudStatus } returns MutableLiveData(CloudStatus.SyncedCloud)
    }
    MaterialTheme {
        BuildingView(vm, navController = rememberNavController())
    }
}
