/*
 * Defines the route for one circuit's screen and the composable that draws it. The composable
 * looks the circuit up by id in the view model, then shows a top bar, an edit form and, when
 * needed, a notice that an EVSE or EverNode circuit needs a garage parent. Pressing back saves the
 * circuit to the model and then pops the back stack. A preview renders the screen from mocked
 * circuits and a mocked view model.
 */
package com.gardeto.installer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.gardeto.installer.CloudStatus
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.ui.subviews.GardetoTopBar
import com.gardeto.installer.ui.subviews.ListView
import io.mockk.every
import io.mockk.mockk

const val CIRCUIT_ARG = "circuitId"
/**
 * The navigation pattern, with a placeholder for the argument named by CIRCUIT_ARG;
 * circuitRoute("42") yields "CircuitRoute/42", and that string only matches this pattern while
 * both keep the same prefix.
 */
const val CIRCUIT_ROUTE = "CircuitRoute/{$CIRCUIT_ARG}"

fun circuitRoute(circuitId: String): String = "CircuitRoute/$circuitId"

@Composable
fun CircuitView(
        circuitId: String,
        viewModel: InstallerViewModel,
        navController: NavHostController,
        modifier: Modifier = Modifier,
) {
    // When no circuit exists for the id, the screen emits nothing, not even the BackHandler below,
    // so no save-on-back is registered.
    val circuit = viewModel.getCircuit(circuitId) ?: return

    Scaffold(
            topBar = { GardetoTopBar(circuit, viewModel, navController) },
    ) { paddingValues ->
        Column(
                modifier = modifier.padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            EditFormView(circuit, viewModel, navController)

            // Check if circuit is EVSE and needs garage parent
            if (circuit.type == Circuit.CircuitType.Evse || circuit.type == Circuit.CircuitType.EverNode) {
                // The notice appears only when the view model reports the need, so a matching type
                // alone does not show it.
                if (viewModel.doesEvseNeedGarage(circuit.id)) {
                    val requirementTitle = stringResource(R.string.requirement)
                    val requirementDetails = listOf(
                        stringResource(R.string.needs_a_parent_circuit_with_attached_garage)
                    )
                    // ListView receives a one-entry map from the requirement title to its list of
                    // detail lines.
                    ListView(mapOf(requirementTitle to requirementDetails))
                }
            }
        }
    }

    BackHandler {
        // The save happens before popping, so edits reach the model before the screen leaves the
        // back stack.
        viewModel.saveToModel(circuit)
        navController.popBackStack()
    }
}

@Preview(showBackground = true)
@Composable
private fun PreviewCircuitView() {
    // One mocked child circuit per type
    val listOfCircuits = mutableListOf<Circuit>()
    for (type in Circuit.CircuitType.entries) {
        // Relaxed mocks return defaults for any call that is not stubbed, so each child stubs only
        // its type and display name.
        val child = mockk<Circuit>(relaxed = true)
        every { child.type } returns type
        every { child.shownName() } returns type.name
        listOfCircuits.add(child)
    }

    // Parent circuit offering every input field
    val circuit = mockk<Circuit>(relaxed = true)
    // Listing every input field makes the preview form show each one, while the nullable values
    // below stay unset.
    every { circuit.possibleFields() } returns listOf(
        Circuit.InputField.nickname,
        Circuit.InputField.phase,
        Circuit.InputField.phaseType,
        Circuit.InputField.amperage,
        Circuit.InputField.voltage,
        Circuit.InputField.adjustmentFactor,
        Circuit.InputField.garage,
        Circuit.InputField.children
    )
    every { circuit.id } returns "id"
    every { circuit.nickname } returns "1LOVE"
    every { circuit.phase } returns Circuit.Phase.AC
    every { circuit.phaseType } returns null
    every { circuit.amperage } returns null
    every { circuit.voltage } returns null
    every { circuit.adjustmentFactor } returns null
    every { circuit.garage } returns null
    every { circuit.type } returns Circuit.CircuitType.Panel
    every { circuit.children } returns listOfCircuits

    // View model
    val vm = mockk<InstallerViewModel>(relaxed = true)
    every { vm.getCircuit("id") } returns circuit
    // Supplies a concrete synced cloud status for any code in the preview that reads it.
    every { vm.cloudStatus } returns MutableLiveData(CloudStatus.SyncedCloud)

    MaterialTheme {
        CircuitView(
                circuitId = "id",
                viewModel = vm,
                navController = rememberNavController())
    }
}
