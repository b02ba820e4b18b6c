/*
 * Renders an editable form for one circuit by walking circuit.possibleFields() and drawing a text
 * field, segmented choice, switch, garage button or child list for each entry. Every edit is
 * written straight into the circuit object, while a remembered Compose state holds what each
 * widget displays. A camera scan can fill the QR code, the serial number and the SIM with IMEI
 * pair, and a full modem scan lets the modem section fetch the activation IP. Removing a child
 * changes only a local list until DeleteAlertDialog confirms it, but adding a child in
 * AddCircuitBottomSheet writes to the circuit at once. The flags declared at the top are shared
 * between the form body and the camera view, dialog and sheets, which are composed after the
 * scrolling column.
 */
package com.gardeto.installer.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.gardeToSegmentedButtonColors
import com.gardeto.installer.gardeToTextFieldColors
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.ui.subviews.ListView
import com.gardeto.installer.ui.subviews.Spinner
import java.util.Locale
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.tooling.preview.Preview
import com.gardeto.installer.R
import com.gardeto.installer.gardeToButtonColors
import com.gardeto.installer.network.data.Garage
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.MutableLiveData
import androidx.navigation.compose.rememberNavController
import com.gardeto.installer.CloudStatus
import com.gardeto.installer.network.data.Modem
import com.gardeto.installer.utils.IMEI_KEY
import com.gardeto.installer.utils.QR_KEY
import com.gardeto.installer.utils.SIM_KEY
import com.gardeto.installer.utils.SN_KEY
import io.mockk.every
import io.mockk.mockk

// Form for editing the fields of a circuit; QR code, serial number and modem
// codes can also be filled in by scanning with the camera.
@Composable
fun EditFormView(
    circuit: Circuit,
    viewModel: InstallerViewModel,
    navController: NavController,
    modifier: Modifier = Modifier
) {
    // Becomes true only after a camera scan returns both a SIM and an IMEI. Together with a blank
    // stored IP, it switches the modem section from showing the stored IP to fetching the
    // activation result.
    val showIpAddressFetch = remember { mutableStateOf(false) }
    // Set by any of the three camera buttons and cleared by both CameraView callbacks; while it is
    // true, the camera view is composed after the form.
    val showCameraView = remember { mutableStateOf(false) }
    // The QR, serial, SIM and IMEI texts are hoisted to this level, unlike the other fields'
    // states, because the camera callback below must overwrite them as well as the text fields.
    // Each starts from the circuit's value, with null shown as empty text, and is seeded only when
    // this composable first enters the composition.
    val qrCode = remember { mutableStateOf(circuit.qrCode ?: "") }
    // Shared by every text field in the form: pressing Done on the keyboard and losing focus both
    // call clearFocus on it.
    val focusManager = LocalFocusManager.current
    val serialCode = remember { mutableStateOf(circuit.serialNumber ?: "") }
    val modemSim = remember { mutableStateOf(circuit.modem?.sim ?: "") }
    val modemImei = remember { mutableStateOf(circuit.modem?.imei ?: "") }
    // Open flags for the garage sheet and the add-child sheet; each sheet's own dismiss and Cancel
    // paths set its flag back to false.
    val showGarageBottomSheet = remember { mutableStateOf(false) }
    val showAddCircuitBottomSheet = remember { mutableStateOf(false) }
    // Working copy of the child list. Removals change only this copy until the delete dialog is
    // confirmed, while additions update both this copy and circuit.children.
    val children = remember { mutableStateOf(circuit.children) }
    // Child awaiting delete confirmation. A non-null value is what makes DeleteAlertDialog appear,
    // and each of the dialog's buttons resets it to null.
    val circuitRemoved = remember { mutableStateOf<Circuit?>(null) }
    // Scroll position for the whole form, which can be taller than the screen when many fields
    // apply.
    val scrollState = rememberScrollState()

    Column(
        modifier = modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The field set and its order come from the circuit itself, so each row below appears only
        // when its InputField is in that list.
        circuit.possibleFields().forEach { inputField ->
            when (inputField) {
                Circuit.InputField.nickname -> Row(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {

                    // Seeded from circuit.nickname once, with null shown as empty text; after that
                    // it follows the user's typing, not later changes to the circuit.
                    val name = remember { mutableStateOf(circuit.nickname ?: "") }
                    Text(
                        text = stringResource(R.string.name_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    // Each keystroke updates both the shown text and circuit.nickname, so the
                    // circuit holds the latest text even if the user never presses Done. The
                    // colors flag is true only when nickname is required and the value is null or
                    // blank: for a null nickname, isBlank() yields null, and null != false is
                    // true.
                    TextField(
                        value = name.value,
                        onValueChange = {
                            name.value = it
                            circuit.nickname = it
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                // Clears focus from the whole screen once this field loses focus;
                                // the same handler is repeated on every text field in the form.
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.name_label)) },
                        colors = gardeToTextFieldColors(
                            circuit.requiredFields()
                                .contains(Circuit.InputField.nickname) && (circuit.nickname?.isBlank() != false)
                        ),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        )
                    )
                }

                Circuit.InputField.phaseType -> Column(
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    // entries lists every PhaseType, Unset included, so indexOf on
                    // circuit.phaseType ?: Unset cannot return -1, and a missing value preselects
                    // the Unset button.
                    val phaseTypes = Circuit.PhaseType.entries
                    // The selected index lives in Compose state so the button row recomposes on
                    // click; the same click handler also writes circuit.phaseType.
                    val selectedIndex =
                        remember {
                            mutableIntStateOf(
                                phaseTypes.indexOf(
                                    (circuit.phaseType ?: Circuit.PhaseType.Unset)
                                )
                            )
                        }

                    Text(text = stringResource(R.string.phase_type_label))

                    // One button per enum value; itemShape(index, count) gives the first and last
                    // buttons the rounded outer ends of the row.
                    SingleChoiceSegmentedButtonRow {
                        // The colors flag is true while phaseType is required and still null or
                        // Unset, so picking Unset explicitly still counts as not filled in.
                        phaseTypes.forEachIndexed { index, label ->
                            SegmentedButton(
                                shape = SegmentedButtonDefaults.itemShape(
                                    index = index,
                                    count = phaseTypes.size
                                ),
                                onClick = {
                                    selectedIndex.intValue = index
                                    circuit.phaseType = label
                                },
                                selected = index == selectedIndex.intValue,
                                colors = gardeToSegmentedButtonColors(
                                    circuit.requiredFields()
                                        .contains(Circuit.InputField.phaseType) &&
                                            (circuit.phaseType == null ||
                                                    circuit.phaseType == Circuit.PhaseType.Unset)

                                ),
                            ) {
                                Text(label.toString())
                            }
                        }
                    }
                }

                // Same selection pattern as the phase type row, bound to circuit.phase; the local
                // named phaseTypes here holds Circuit.Phase values.
                Circuit.InputField.phase -> Column(
                    modifier = Modifier
                        .padding(
                            horizontal = 8.dp
                        )
                ) {
                    val phaseTypes = Circuit.Phase.entries
                    // A null phase maps to the index of Phase.Unset, so a circuit without a phase
                    // opens with Unset selected.
                    val selectedIndex = remember {
                        mutableIntStateOf(
                            phaseTypes.indexOf(
                                (circuit.phase ?: Circuit.Phase.Unset)
                            )
                        )
                    }

                    Text(text = stringResource(R.string.phases_label))
                    SingleChoiceSegmentedButtonRow {
                        phaseTypes.forEachIndexed { index, label ->
                            SegmentedButton(
                                shape = SegmentedButtonDefaults.itemShape(
                                    index = index,
                                    count = phaseTypes.size
                                ),
                                onClick = {
                                    selectedIndex.intValue = index
                                    circuit.phase = label
                                },
                                selected = index == selectedIndex.intValue,
                                colors = gardeToSegmentedButtonColors(
                                    (circuit.requiredFields()
                                        .contains(Circuit.InputField.phase)) &&
                                            (circuit.phase == null || circuit.phase == Circuit.Phase.Unset)
                                )
                            ) {
                                Text(label.toString())
                            }
                        }
                    }
                }

                // Same selection pattern again, bound to circuit.powerType; an explicit Unset is
                // treated as missing for the colors flag, as in the two rows above.
                Circuit.InputField.powerType -> Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                    val powerTypes = Circuit.PowerType.entries
                    val selectedIndex =
                        remember {
                            mutableIntStateOf(
                                powerTypes.indexOf(
                                    (circuit.powerType ?: Circuit.PowerType.Unset)
                                )
                            )

                        }

                    Text(text = stringResource(R.string.power_type_label))
                    SingleChoiceSegmentedButtonRow {
                        powerTypes.forEachIndexed { index, label ->
                            SegmentedButton(
                                shape = SegmentedButtonDefaults.itemShape(
                                    index,
                                    powerTypes.size
                                ),
                                onClick = {
                                    selectedIndex.intValue = index
                                    circuit.powerType = label
                                },
                                selected = index == selectedIndex.intValue,
                                colors = gardeToSegmentedButtonColors(
                                    ( circuit.requiredFields().contains(Circuit.InputField.powerType)) &&
                                            ( circuit.powerType == null ||  circuit.powerType == Circuit.PowerType.Unset)
                                )
                            ) {
                                Text(label.toString())
                            }
                        }
                    }
                }

                Circuit.InputField.amperage -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // The text is kept apart from circuit.amperage because the box must be able to
                    // show input that is not a valid Int.
                    val amperageState = remember { mutableStateOf(circuit.amperage?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.amperage_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    // toIntOrNull converts each keystroke. Typing 32 stores 32, while an empty
                    // box, "32A" or a lone minus sign stores null and the text stays as typed. The
                    // colors flag then follows circuit.amperage == null, so it also reacts to text
                    // that does not parse.
                    TextField(
                        value = amperageState.value,
                        onValueChange = {
                            amperageState.value = it
                            circuit.amperage = it.toIntOrNull()
                        }, modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.amperage_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.amperage) && circuit.amperage == null)
                    )
                }

                Circuit.InputField.voltage -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // Seeded from the stored voltage; a null voltage starts as an empty box, not
                    // as "null".
                    val voltageState = remember { mutableStateOf(circuit.voltage?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.voltage_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    // Parsed like amperage: typing 230 stores 230, and digits beyond the Int
                    // range, such as 3000000000, make toIntOrNull return null.
                    TextField(
                        value = voltageState.value,
                        onValueChange = {
                            voltageState.value = it
                            circuit.voltage = it.toIntOrNull()
                        }, modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.voltage_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.voltage) && circuit.voltage == null)
                    )
                }

                Circuit.InputField.adjustmentFactor -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // Whole-number percentage entry: typing 80 stores the Int 80, because the
                    // percentage label after the field is only text.
                    val adjustmentState = remember { mutableStateOf(circuit.adjustmentFactor?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.adjustment_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    // Parsed with toIntOrNull, so any text that is not an Int, including an empty
                    // box, stores null in circuit.adjustmentFactor.
                    TextField(
                        value = adjustmentState.value,
                        onValueChange = {
                            adjustmentState.value = it
                            circuit.adjustmentFactor = it.toIntOrNull()
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.adjustment_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.adjustmentFactor) && circuit.adjustmentFactor == null)
                    )
                    // Placed after the text field so the unit sits to the right of the value,
                    // aligned on the same baseline.
                    Text(
                        text = stringResource(R.string.percentage),
                        modifier = Modifier.alignByBaseline()
                    )
                }

                Circuit.InputField.garage -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // The button wording depends only on whether a garage is attached. Both
                    // variants open the same sheet, which then offers either attaching or
                    // removing.
                    val garageLabel =
                        if (circuit.garage == null) {
                            stringResource(R.string.attach_garage)
                        } else {
                            stringResource(R.string.garage)
                        }
                    // Only raises the sheet flag; the garage itself is changed inside
                    // GarageBottomSheet.
                    TextButton(
                        onClick = {
                            showGarageBottomSheet.value = true
                        },
                        modifier = Modifier.alignByBaseline()
                    ) {
                        Text(garageLabel)
                    }
                    // Shows the attached garage's name next to the button; nothing is drawn when
                    // circuit.garage is null.
                    circuit.garage?.let { Text(it.name, modifier = Modifier.alignByBaseline()) }
                }

                Circuit.InputField.inputVoltage -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // Integer entry bound to circuit.inputVoltage, seeded from its stored value.
                    val inputVoltageState = remember { mutableStateOf(circuit.inputVoltage?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.input_voltage_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    // Parsed with toIntOrNull like the other numeric rows: typing 400 stores 400,
                    // and an empty box or non-numeric text stores null.
                    TextField(
                        value = inputVoltageState.value,
                        onValueChange = {
                            inputVoltageState.value = it
                            circuit.inputVoltage = it.toIntOrNull()
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.input_voltage_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.inputVoltage) && circuit.inputVoltage == null)
                    )
                }

                Circuit.InputField.outputVoltage -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // Integer entry bound to circuit.outputVoltage, seeded and parsed the same way
                    // as the input voltage.
                    val outputVoltageState = remember { mutableStateOf(circuit.outputVoltage?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.output_voltage_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    TextField(
                        value = outputVoltageState.value,
                        onValueChange = {
                            outputVoltageState.value = it
                            circuit.outputVoltage = it.toIntOrNull()
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.output_voltage_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.outputVoltage) && circuit.outputVoltage == null)
                    )
                }

                Circuit.InputField.efficiency -> Row(
                    modifier = Modifier
                        .padding(
                            horizontal = 8.dp
                        )
                ) {
                    // Integer entry bound to circuit.efficiency; no range check is applied here,
                    // so any text that fits an Int, such as 150, is stored as typed.
                    val efficiencyState = remember { mutableStateOf(circuit.efficiency?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.efficiency_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    TextField(
                        value = efficiencyState.value,
                        onValueChange = {
                            efficiencyState.value = it
                            circuit.efficiency = it.toIntOrNull()
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.efficiency_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.efficiency) && circuit.efficiency == null)
                    )
                }

                Circuit.InputField.main -> Row(
                    modifier = Modifier
                        .padding(
                            horizontal = 8.dp
                        )
                ) {
                    // A null main is shown as off, but the circuit keeps null until the switch is
                    // toggled; the first toggle writes true.
                    val mainState = remember { mutableStateOf(circuit.main ?: false) }
                    Text(text = stringResource(R.string.main))
                    // A Spacer with weight 1 takes the free width and pushes the switch to the
                    // row's end.
                    Spacer(modifier = Modifier.weight(1f))
                    Switch(
                        checked = mainState.value,
                        onCheckedChange = {
                            mainState.value = it
                            circuit.main = it
                        }

                    )
                }

                Circuit.InputField.fused -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // Same null-as-off rule as the main switch, bound to circuit.fused.
                    val fusedState = remember { mutableStateOf(circuit.fused ?: false) }
                    Text(text = stringResource(R.string.fused))
                    Spacer(modifier = Modifier.weight(1f))
                    Switch(
                        checked = fusedState.value,
                        onCheckedChange = {
                            fusedState.value = it
                            circuit.fused = it
                        })
                }

                Circuit.InputField.powerFactor -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // Integer entry bound to circuit.powerFactor; only whole numbers reach the
                    // circuit, and any other text stores null.
                    val powerFactorState = remember { mutableStateOf(circuit.powerFactor?.toString() ?: "") }
                    Text(
                        text = stringResource(R.string.power_factor_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    TextField(
                        value = powerFactorState.value,
                        onValueChange = {
                            powerFactorState.value = it
                            circuit.powerFactor = it.toIntOrNull()
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.power_factor_label)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.powerFactor) && circuit.powerFactor == null)
                    )
                }

                Circuit.InputField.serialNumber -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    Text(
                        text = stringResource(R.string.serial_number),
                        modifier = Modifier.alignByBaseline()
                    )
                    // Input is uppercased with Locale.ROOT before it is stored and shown, so
                    // typing ab12 yields AB12 whatever the device language is. The keyboard's
                    // Characters capitalization only suggests capitals and does not replace this
                    // step.
                    TextField(
                        value = serialCode.value,
                        onValueChange = {
                            serialCode.value = it.uppercase(Locale.ROOT)
                            circuit.serialNumber = it.uppercase(Locale.ROOT)
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.serial_number)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.serialNumber) && circuit.serialNumber.isNullOrBlank())
                    )
                    // Opens the shared camera view. The result handler fills whichever of QR code,
                    // serial number and SIM with IMEI it receives, not only this field.
                    IconButton(onClick = { showCameraView.value = true }) {
                        Icon(painterResource(R.drawable.ic_photo_camera), stringResource(R.string.take_picture))
                    }
                }

                Circuit.InputField.qrCode -> Row(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    Text(
                        text = stringResource(R.string.qr_code_label),
                        modifier = Modifier.alignByBaseline()
                    )
                    // Same Locale.ROOT uppercasing as the serial number. Because qrCode is
                    // hoisted, a scan result replaces whatever was typed here.
                    TextField(value = qrCode.value,
                        onValueChange = {
                            qrCode.value = it.uppercase(Locale.ROOT)
                            circuit.qrCode = it.uppercase(Locale.ROOT)
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .alignByBaseline()
                            .weight(1f),
                        placeholder = { Text(stringResource(R.string.qr_code_label)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.qrCode) && circuit.qrCode.isNullOrBlank())
                    )
                    // Same camera view as the serial number button; a scan can update any of the
                    // scanned fields.
                    IconButton(onClick = { showCameraView.value = true }) {
                        Icon(painterResource(R.drawable.ic_photo_camera), stringResource(R.string.take_picture))
                    }
                }

                Circuit.InputField.modem -> Column(
                    modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                ) {
                    // SIM and camera button share a row, and the IMEI field below spans the full
                    // width.
                    Text(text = stringResource(R.string.modem_label))
                    Row {

                        // Each SIM edit calls setModem with the current IMEI text and the new SIM,
                        // and the IMEI field does the reverse, so the circuit always receives both
                        // values together. Both fields share one colors flag, true while modem is
                        // required and circuit.modem is null.
                        TextField(modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .weight(1f),
                            value = modemSim.value,
                            onValueChange = {
                                modemSim.value = it
                                circuit.setModem(modemImei.value, it)
                            },
                            placeholder = { Text("SIM") },
                            keyboardOptions = KeyboardOptions(
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { focusManager.clearFocus() }
                            ),
                            colors = gardeToTextFieldColors(circuit.requiredFields()
                                .contains(Circuit.InputField.modem) && circuit.modem == null)

                        )
                        // The third entry point to the camera view; a scan with both SIM and IMEI
                        // also enables the activation fetch below.
                        IconButton(onClick = { showCameraView.value = true }) {
                            Icon(painterResource(R.drawable.ic_photo_camera), stringResource(R.string.take_picture))
                        }
                    }
                    // Mirror of the SIM field: the new IMEI is passed together with the current
                    // SIM text.
                    TextField(value = modemImei.value,
                        onValueChange = {
                            modemImei.value = it
                            circuit.setModem(it, modemSim.value)
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                if (!it.isFocused) {
                                    focusManager.clearFocus()
                                }
                            }
                            .padding(8.dp)
                            .fillMaxWidth(),
                        placeholder = { Text("IMEI") },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        colors = gardeToTextFieldColors(circuit.requiredFields()
                            .contains(Circuit.InputField.modem) && circuit.modem == null)
                    )
                    // Read on every recomposition, so an IP stored on the circuit is picked up
                    // here; it is null when the circuit has no modem.
                    val ipAddress = circuit.modem?.ipAddress

                    // The fetch branch needs three things at once: a scan in this screen that
                    // produced SIM and IMEI, a modem on the circuit, and a stored IP that is empty
                    // or whitespace. A null IP falls through to the else branch, which then draws
                    // nothing.
                    if (showIpAddressFetch.value && ipAddress != null && ipAddress.isBlank()) {
                        // observeAsState subscribes to the LiveData returned for this circuit and
                        // starts from its current value, which is null until something is posted.
                        // In that case nothing is drawn.
                        val modemState = viewModel.fetchModemActivation(circuit).observeAsState()
                        // The emitted object carries a loading flag and optional content, checked
                        // independently, so the spinner and the IP text can show together when
                        // loading is true and content is already set.
                        modemState.value?.let { lce ->
                            if (lce.loading) {
                                Spinner()
                            }
                            // The fetched content is formatted into ip_label_prefix, the same
                            // string used for a stored IP below.
                            lce.content?.let { ip ->
                                Text(
                                    stringResource(
                                        R.string.ip_label_prefix,
                                        ip
                                    )
                                )
                            }

                        }
                    } else {
                        // Shows the circuit's stored IP only when it is non-blank.
                        circuit.modem?.ipAddress?.let { ip ->
                            if (ip.isNotBlank()) {
                                Text(
                                    stringResource(
                                        R.string.ip_label_prefix,
                                        ip
                                    )
                                )
                            }
                        }
                    }

                }

                Circuit.InputField.children -> {
                    Row {
                        Spacer(Modifier.weight(1F))
                        // Opens the sheet listing the child types allowed for this circuit's type.
                        IconButton(onClick = { showAddCircuitBottomSheet.value = true }) {
                            Icon(
                                imageVector = Icons.Default.AddCircle,
                                contentDescription = stringResource(R.string.add),
                                modifier = Modifier.size(48.dp),
                                tint = colorResource(R.color.gardeto_primary),
                            )
                        }
                    }
                    // items can hold either circuits or, when children are required and the
                    // circuit has none, a single message string. The check reads circuit.children
                    // while the list shows the local copy, so a child removed but not yet
                    // confirmed still counts as present here.
                    val items =
                        if (circuit.requiredFields()
                            .contains(Circuit.InputField.children) && circuit.children.isEmpty()
                        ) {
                            listOf(stringResource(R.string.child_circuit_is_required))
                        } else {
                            children.value
                        }

                    // The children's warnings treat the garage as present only when
                    // doesEvseNeedGarage is false for this circuit's id.
                    val garageIsAvailable = !viewModel.doesEvseNeedGarage(circuit.id)
                    // heightIn caps the list at the screen height, because verticalScroll on the
                    // parent column gives its children no upper height limit.
                    ListView(
                        modifier = Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
                        list = items,
                        onClick = { item ->
                            if (item is Circuit) {
                                // Taps and removals act only on Circuit items, so the message
                                // string does nothing when tapped; a child with a null id is not
                                // opened.
                                item.id?.let {
                                    navController.navigate(
                                        route = circuitRoute(it)
                                    )

                                }
                            }
                        },
                        onRemove = { item ->
                            if (item is Circuit) {
                                // minus drops the first element equal to item and builds a new
                                // list, and assigning it to the state redraws the list.
                                // circuit.children stays unchanged until the dialog's Delete
                                // button copies this list back.
                                children.value = children.value.minus(item)
                                // Recording the child here is what shows the confirmation dialog,
                                // and the dialog's title uses this child.
                                circuitRemoved.value = item
                            }
                        },
                        hasGarage = garageIsAvailable
                    )
                }
            }
        }
    }
    val context = LocalContext.current
    // The provider future is created once and reused by both callbacks to unbind the camera.
    val future = remember { ProcessCameraProvider.getInstance(context) }
    // The camera view is composed outside the scrolling column, after the form, and only while the
    // flag is set.
    if (showCameraView.value) {
        // The first callback receives an optional map of scanned values keyed by the *_KEY
        // constants. A null map skips every update but still unbinds the camera and hides the
        // view.
        CameraView(future, { map ->
            map?.get(QR_KEY)?.let { qrCode.value = it; circuit.qrCode = it }
            // Each key is applied on its own, so a scan that finds only a serial number leaves the
            // QR code and modem as they were.
            map?.get(SN_KEY)?.let { serialCode.value = it; circuit.serialNumber = it }
            // The modem is updated only when both SIM and IMEI are present; a SIM alone is
            // ignored.
            map?.get(SIM_KEY)?.let { sim ->
                map[IMEI_KEY]?.let { imei ->
                    modemSim.value = sim
                    modemImei.value = imei
                    circuit.setModem(
                        imei,
                        sim
                    )
                    // Marks that a modem was scanned in this screen, which lets the modem section
                    // fetch the activation IP when the stored IP is blank.
                    showIpAddressFetch.value = true
                }
            }
            // get() waits for the provider future to complete, and unbindAll then releases every
            // camera use case bound through the provider before the view is hidden.
            future.get().unbindAll()
            showCameraView.value = false
        }, {
            // The second callback unbinds and hides the camera in the same way but leaves every
            // field untouched.
            future.get().unbindAll()
            showCameraView.value = false
        })
    }
    // A pending removal shows the confirmation dialog, which also returns early by itself when the
    // value is null.
    circuitRemoved.value?.let {
        DeleteAlertDialog(
            circuit,
            children,
            circuitRemoved
        )

    }
    if (showAddCircuitBottomSheet.value) {
        // Receives the local children state so a new child appears in the list at once, and the
        // circuit so the new list is assigned to circuit.children.
        AddCircuitBottomSheet(
            showAddCircuitBottomSheet,
            circuit,
            children,
            navController
        )
    }

    if (showGarageBottomSheet.value) {
        // The garage list comes from the site currently selected in the view model; with no site
        // selected the sheet receives null and lists no garages.
        GarageBottomSheet(
            showGarageBottomSheet,
            circuit,
            viewModel.selectedSite.value?.availableGarages()
        )
    }
}

/**
 * Confirms or reverts a child removal that EditFormView has already applied to its local list.
 * Delete copies the local list into circuit.children, and Cancel copies circuit.children back over
 * the local list, which restores the removed child. Both buttons then set circuitRemovedState to
 * null, which closes the dialog on the next recomposition.
 */
@Composable
private fun DeleteAlertDialog(
    circuit: Circuit,
    childrenState: MutableState<List<Circuit>>,
    circuitRemovedState: MutableState<Circuit?>,
) {
    // Nothing is drawn when no removal is pending, so the caller's null check is not required for
    // correctness.
    val circuitRemoved = circuitRemovedState.value ?: return

    // The title names the removed child by nickname, or by its circuit type when the nickname is
    // null.
    AlertDialog(
        onDismissRequest = { circuitRemovedState.value = null },
        confirmButton = {
            TextButton(onClick = {
                circuit.children = childrenState.value
                circuitRemovedState.value = null
            }) {
                // Committing copies the whole local list, so any other pending changes made to
                // that list are written to the circuit as well.
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = {
                childrenState.value = circuit.children
                circuitRemovedState.value = null
            }) {
                // Reverting restores the local list from circuit.children, which still holds the
                // removed child.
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

/**
 * Lets the user attach one of the given garages when the circuit has none, or detach the current
 * one; either choice writes circuit.garage and closes the sheet. When garages is null or empty,
 * only the title and Cancel remain in the attach case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("ModifierMissing")
private fun GarageBottomSheet(
    showBottomSheet: MutableState<Boolean>,
    circuit: Circuit,
    garages: List<Garage>?,
) {
    // skipPartiallyExpanded opens the sheet fully instead of stopping at a half-height state.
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

            // Attaching and removing are exclusive: a circuit that already has a garage must have
            // it removed before another garage can be chosen.
            if (circuit.garage == null) {
                garages?.forEach { garage ->
                    TextButton(
                        onClick = {
                            circuit.garage = garage
                            showBottomSheet.value = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The surrounding TextButton takes the tap; the row only shows the name.
                        GarageNameLabel(garage)
                    }
                }
            } else {
                // Detaching sets circuit.garage to null, so the form row switches back to the
                // attach wording on the next recomposition.
                TextButton(onClick = {
                    circuit.garage = null
                    showBottomSheet.value = false
                }) {
                    Text(stringResource(R.string.remove_garage))
                }
            }

            // The navigation-bar inset is applied as padding first so the Cancel button stays
            // clear of the system bar, and the 16.dp horizontal margin is applied inside it.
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

/**
 * Offers one button per child type allowed by this circuit's type. Choosing one creates a new
 * Circuit with a uid from generateUid, appends it to the shared children state and assigns that
 * list to circuit.children immediately, with no confirmation step, then navigates to the new
 * circuit if it has an id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddCircuitBottomSheet(
    showAddBottomSheet: MutableState<Boolean>,
    circuit: Circuit,
    circuits: MutableState<List<Circuit>>,
    navController: NavController
) {
    // Swiping the sheet away only clears the flag; a child already added stays added.
    ModalBottomSheet(onDismissRequest = {
        showAddBottomSheet.value = false
    }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.select_type))
            // allowedChildTypes is asked of the parent circuit's type, so an empty result leaves
            // only the title and Cancel. The += in the handler builds a new read-only list and
            // assigns it, which is what makes the state notice the addition.
            circuit.type.allowedChildTypes().forEach { type ->
                TextButton(onClick = {
                    val new = Circuit(uid = Circuit.generateUid(type), type = type)
                    circuits.value += new
                    circuit.children = circuits.value
                    new.id?.let { navController.navigate(circuitRoute(it)) }
                }, modifier = Modifier.fillMaxWidth()) {
                    AddCircuitTypeLabel(type)
                }
            }
            // Same inset-then-margin padding order as the Cancel button in the garage sheet.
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

/**
 * Preview with mocked data: a relaxed MockK circuit of type Evse limited to six fields, with one
 * mocked child for every CircuitType, and a relaxed view model. Relaxed mocks return default
 * values for any call that is not stubbed, so only what the form reads directly is set up here.
 */
@Preview
@Composable
private fun PreviewEditFormViewEvse() {
    // One child per CircuitType, so the child list shows every type; shownName is stubbed with the
    // enum name.
    val children = Circuit.CircuitType.entries.map { childType ->
        mockk<Circuit>(relaxed = true) {
            every { type } returns childType
            every { shownName() } returns childType.name
        }
    }
    val circuit = mockk<Circuit>(relaxed = true) {
        every { type } returns Circuit.CircuitType.Evse
        // Only these rows are rendered, in this order; the other field branches are not exercised
        // by this preview.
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
        // An empty serial number and a null power type exercise the empty-text and Unset-selected
        // display paths.
        every { serialNumber } returns ""
        every { qrCode } returns "1LOVE"
        // A default Modem makes circuit.modem non-null, so the SIM and IMEI fields start from its
        // values.
        every { modem } returns Modem()
        every { phase } returns Circuit.Phase.AC
        every { powerType } returns null
        // this@mockk qualifies children so the stub targets the mock's member rather than the
        // local list of mocked children.
        every { this@mockk.children } returns children
    }
    val vm = mockk<InstallerViewModel>(relaxed = true) {
        // getCircuit is stubbed to return the mocked circuit for its id, and cloudStatus is
        // stubbed with a LiveData already holding SyncedCloud.
        every { getCircuit("id") } returns circuit
        every { cloudStatus } returns MutableLiveData(CloudStatus.SyncedCloud)
    }
    MaterialTheme {
        // rememberNavController supplies a real controller, so navigation calls in the form need
        // no mocking.
        EditFormView(circuit, vm, rememberNavController())
    }
}

/**
 * Shows the dialog directly by passing a non-null pending removal; both the parent and the removed
 * circuit are real Panel instances, not mocks.
 */
@Preview
@Composable
fun DeleteAlertDialogPreview() {
    DeleteAlertDialog(
        circuit = Circuit(
            type = Circuit.CircuitType.Panel,
            nickname = "Test Circuit",
        ),
        childrenState = mutableStateOf(emptyList()),
        circuitRemovedState = mutableStateOf(Circuit(type = Circuit.CircuitType.Panel)),
    )
}
