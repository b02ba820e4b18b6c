package com.gardeto.installer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.gardeto.installer.CloudStatus
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.gardeToButtonColors
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.Modem
import io.mockk.every
import io.mockk.mockk

// Add-circuit bottom sheet and a preview of the edit form with mocked data.
// EditFormView and GarageBottomSheet are declared with the rest of the edit form.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddCircuitBottomSheet(
    showAddBottomSheet: MutableState<Boolean>,
    circuit: Circuit,
    circuits: MutableState<List<Circuit>>,
    navController: NavController
) {
    // Dismissal clears the flag, so the caller stops showing the sheet.
    ModalBottomSheet(onDismissRequest = {
        showAddBottomSheet.value = false
    }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.select_type))
            // Each tap appends a child with a uid from generateUid(type), copies the whole list
            // into circuit.children, and navigates to the new child only when its id is non-null.
            circuit.type.allowedChildTypes().forEach { type ->
                TextButton(onClick = {
                    val new = Circuit(uid = Circuit.generateUid(type), type = type)
                    circuits.value += new
                    circuit.children = circuits.value
                    new.id?.let { navController.navigate(circuitRoute(it)) }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(type.childLabel())
                }
            }
            // Navigation bar insets are applied before the width and side padding, keeping Cancel
            // above the system bar.
            Button(
                onClick = { showAddBottomSheet.value = false },
                modifier = Modifier
                    .padding(WindowInsets.navigationBars.asPaddingValues())
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = gardeToButtonColors()
            ) {
                Text(stringResource(R.string.cancel))
            }
        }
    }
}

@Preview
@Composable
private fun PreviewEditFormViewEvse() {
    // One mocked child per CircuitType entry, so every type's row renders.
    val children = Circuit.CircuitType.entries.map { childType ->
        mockk<Circuit>(relaxed = true) {
            every { type } returns childType
            every { shownName() } returns childType.name
        }
    }
    val circuit = mockk<Circuit>(relaxed = true) {
        every { type } returns Circuit.CircuitType.Evse
        every { possibleFields() } returns listOf(
            Circuit.InputField.nickname,
            Circuit.InputField.serialNumber,
            Circuit.InputField.qrCode,
            Circuit.InputField.modem,
            Circuit.InputField.phase,
            Circuit.InputField.powerType
        )
        every { id } returns "id"
        every { nickname } returns "1LOVE"
        every { serialNumber } returns ""
        every { qrCode } returns "1LOVE"
        every { modem } returns Modem()
        every { phase } returns Circuit.Phase.AC
        every { powerType } returns null
        // this@mockk is needed because a bare children would resolve to the local list above.
        every { this@mockk.children } returns children
    }
    val vm = mockk<InstallerViewModel>(relaxed = true) {
        // The stubbed id matches this key, so looking up this circuit's id returns the same mock.
        every { getCircuit("id") } returns circuit
        // A real MutableLiveData holding SyncedCloud gives observers an actual value.
        every { cloudStatus } returns MutableLiveData(CloudStatus.SyncedCloud)
    }
    MaterialTheme {
        EditFormView(circuit, vm, rememberNavController())
    }
}
