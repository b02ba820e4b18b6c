package com.gardeto.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gardeto.installer.R
import com.gardeto.installer.gardeToButtonColors
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.CircuitClampType
import com.gardeto.installer.network.data.CircuitExternalInstallation
import com.gardeto.installer.network.data.CircuitMannyType
import com.gardeto.installer.network.data.CircuitType
import com.gardeto.installer.network.data.Garage
import com.gardeto.installer.network.data.Measurement

@Composable
private fun DeleteAlertDialog(
    circuit: Circuit,
    childrenState: MutableState<List<Circuit>?>,
    circuitRemovedState: MutableState<Circuit?>,
) {
    // The dialog shows only while a removal is pending. A null value hides it, and every button
    // path sets it back to null.
    val circuitRemoved = circuitRemovedState.value ?: return

    AlertDialog(
        onDismissRequest = { circuitRemovedState.value = null },
        confirmButton = {
            TextButton(onClick = {
                circuit.children = childrenState.value
                circuitRemovedState.value = null
            }) {
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = {
                childrenState.value = circuit.children
                circuitRemovedState.value = null
            }) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(
                stringResource(
                    R.string.delete_prefix,
                    circuitRemoved.nickname ?: circuitRemoved.type,
                ),
            )
        },
        text = {
            Text(stringResource(R.string.remove_circuit_warning))
        },
    )
}

@Composable
@Suppress("ModifierMissing")
private fun GarageBottomSheet(
    showBottomSheet: MutableState<Boolean>,
    circuit: Circuit,
    garages: List<Garage>?,
) {
    ModalBottomSheet(
        onDismissRequest = { showBottomSheet.value = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.garages))

            // The sheet offers one action depending on the current state. It lists garages to
            // assign only when none is set, and otherwise offers only removal. A null or empty
            // garage list leaves just the cancel button.
            if (circuit.garage == null) {
                garages?.forEach { garage ->
                    TextButton(
                        onClick = {
                            circuit.garage = garage
                            showBottomSheet.value = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // A null onClick lets the surrounding TextButton take the tap, so the item
                        // does not handle it a second time.
                        GarageItem(garage = garage, onClick = null)
                    }
                }
            } else {
                TextButton(onClick = {
                    circuit.garage = null
                    showBottomSheet.value = false
                }) {
                    Text(stringResource(R.string.remove_garage))
                }
            }

            Button(
                onClick = { showBottomSheet.value = false },
                modifier =
                    Modifier
                        .padding(WindowInsets.navigationBars.asPaddingValues())
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                colors = gardeToButtonColors(),
            ) { Text(stringResource(R.string.cancel)) }
        }
    }
}

@Preview
@Composable
@Suppress("ModifierMissing")
private fun PreviewEditFormView() {
    // This preview uses a bare load circuit to show the form's default, empty state.
    EditFormViewContent(
        circuit = Circuit(circuitType = CircuitType.LOAD),
        canSave = true,
        onCancel = {},
        onSave = {},
    )
}

@Preview
@Composable
@Suppress("ModifierMissing")
private fun PreviewEditFormInternal() {
    EditFormViewContent(
        circuit = Circuit(
            circuitType = CircuitType.EXTERNAL_PV,
            type = CircuitType.EXTERNAL_PV.value,
            mannyType = CircuitMannyType.PV,
            nickname = "Solar",
            clampType = CircuitClampType.TWELVE_BY_THREE,
            externalInstallation = CircuitExternalInstallation.INTERNAL,
            measurements = listOf(
                Measurement(null, null, Measurement.Orientation.PEER, 0.0, 120.0),
                Measurement(null, null, Measurement.Orientation.PEER, 0.0, 120.0),
                Measurement(null, null, Measurement.Orientation.PEER, 0.0, 240.0),
            ),
        ),
        canSave = true,
        onCancel = {},
        onSave = {},
    )
}

@Preview
@Composable
fun FormHeaderRowPreview() {
    FormHeaderRow(
        headerImageRes = R.drawable.fill_ev,
        headerTitleRes = R.string.new_shorthand,
        onCancel = {},
        onSave = {},
        canSave = false,
    )
}

@Preview
@Composable
fun TypeSelectorPreview() {
    TypeSelector(
        types = CircuitType.entries.toTypedArray(),
        typeIdx = mutableStateOf(0),
        onTypeSelected = {},
        typeState = mutableStateOf(""),
    )
}

@Preview
@Composable
fun NickNameTextFieldPreview() {
    NickNameTextField(
        nicknameState = mutableStateOf("Circuit 1"),
    )
}

@Preview
@Composable
@Suppress("ModifierMissing")
fun GaragePreview() {
    GaragePreviewer(
        circuit = Circuit(circuitType = CircuitType.LOAD),
        childrenState = mutableStateOf(emptyList()),
    ) {}
}

@Preview
@Composable
fun DeleteAlertDialogPreview() {
    DeleteAlertDialog(
        circuit = Circuit(
            circuitType = CircuitType.LOAD,
            nickname = "Test Circuit",
        ),
        childrenState = mutableStateOf(null),
        circuitRemovedState = mutableStateOf(Circuit(circuitType = CircuitType.LOAD)),
    )
}
