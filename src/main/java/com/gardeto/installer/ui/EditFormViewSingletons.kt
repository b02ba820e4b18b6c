/*
 * Supplies the edit form's field labels, three camera icons, an add icon, and the labels and title
 * used by its delete, detach and sheet-cancel actions. Each value comes from one
 * composableLambdaInstance call with a constant key and false for tracking. It is cast to plain ()
 * -> Unit when it fills a label or icon slot, or to a RowScope receiver when it fills button
 * content. All values are initialized together on the first access to the object and hold no
 * state, so callers can read them in any order. Several entries show the same resource under
 * different keys.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardeto.installer.R

// Shared composable lambdas used by the edit form, created once with fixed keys.
object EditFormViewSingletons {
    /**
     * The field labels from here through serialNumberHint take no receiver, so they fit plain
     * () -> Unit slots. Each shows one string resource and captures nothing, so one shared
     * instance serves every composition.
     */
    internal val nameHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            1227242328,
            false,
            @Composable {
                // Reads R.string.name. The hints after this one follow the same shape and differ
                // only in key and resource id, so a new field needs a new key and a new string.
                Text(
                    stringResource(
                        R.string.name,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Every key in this object is a fixed literal. Reusing one value for two entries would give
     * both lambdas the same group key.
     */
    internal val amperageHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1501158882,
            false,
            @Composable {
                // The string is looked up each time the lambda composes, not once at creation, so
                // locale changes show up in this shared instance.
                Text(
                    stringResource(
                        R.string.amperage_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * A separate entry from inputVoltageHint and outputVoltageHint below, each of which reads its
     * own resource.
     */
    internal val voltageHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            -549327043,
            false,
            @Composable {
                // voltage_hint is the only resource read here; no formatting arguments are passed.
                Text(
                    stringResource(
                        R.string.voltage_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Has the same shape as the other hints; only the adjustment_hint resource differs.
     */
    internal val adjustmentHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            402504796,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.adjustment_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Paired by name with outputVoltageHint, but the two read different resources and keys.
     */
    internal val inputVoltageHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1988798822,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.input_voltage_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Reads output_voltage_hint and shares nothing with inputVoltageHint except its type.
     */
    internal val outputVoltageHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1036966983,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.output_voltage_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Shows efficiency_hint; any unit or range text must come from that resource, since none is
     * added here.
     */
    internal val efficiencyHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            2042747781,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.efficiency_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Shows power_factor_hint with default Text styling.
     */
    internal val powerFactorHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            603276002,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.power_factor_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Reads the same serial_hint resource as qrCodeRowHint further down.
     */
    internal val serialNumberHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            1555107841,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.serial_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Uses the painterResource overload of Icon. The second positional argument is the content
     * description, taken from take_picture.
     */
    internal val serialNumberCameraIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            -359502497,
            false,
            @Composable {
                // No tint or modifier is given, so the icon takes Icon's default sizing and tint
                // from its surroundings, unlike addChildIcon.
                Icon(
                    painterResource(R.drawable.ic_photo_camera),
                    stringResource(
                        R.string.take_picture,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    internal val qrCodeRowHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1788027616,
            false,
            @Composable {
                // Same serial_hint text as serialNumberHint under another key. The two remain
                // separate instances, so changing one label leaves the other as is.
                Text(
                    stringResource(
                        R.string.serial_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    internal val qrCodeCameraIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            592329342,
            false,
            @Composable {
                // Identical to serialNumberCameraIcon and modemCameraIcon, but with its own key, so
                // editing one icon does not change the others.
                Icon(
                    painterResource(R.drawable.ic_photo_camera),
                    stringResource(
                        R.string.take_picture,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * No receiver, like the other field hints, so it fits a plain label slot.
     */
    internal val simHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            1216987913,
            false,
            @Composable {
                // Reads sim_hint and nothing else.
                Text(
                    stringResource(
                        R.string.sim_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    internal val modemCameraIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            -2047619737,
            false,
            @Composable {
                // Third camera icon instance, with its own key like serialNumberCameraIcon and
                // qrCodeCameraIcon.
                Icon(
                    painterResource(R.drawable.ic_photo_camera),
                    stringResource(
                        R.string.take_picture,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Shows imei_hint; the block captures no field state, so one instance serves every form.
     */
    internal val imeiHint: @Composable (() -> Unit) =
        composableLambdaInstance(
            1627189677,
            false,
            @Composable {
                // A single-resource Text with no styling, the same form as the other hints.
                Text(
                    stringResource(
                        R.string.imei_hint,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Its plain () -> Unit type matches the building screen's addIcon, not only its look.
     */
    internal val addChildIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1798974276,
            false,
            @Composable {
                // Same 48 dp AddCircle as the building screen's addIcon, but a separate object
                // with its own key. Changing size or tint here does not affect that one.
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription =
                        stringResource(
                            R.string.add,
                        ),
                    modifier =
                        Modifier
                            .size(
                                48.dp,
                            ),
                    tint =
                        colorResource(
                            R.color.gardeto_primary,
                        ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * The only label in this object with a fixed color. Color.Red is set directly on Text rather
     * than read from a resource, so theme colors do not change it.
     */
    internal val deleteButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1228772957,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.delete),
                    color = androidx.compose.ui.graphics.Color.Red,
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Has the same RowScope shape as deleteButtonLabel but leaves the text color at its default.
     */
    internal val deleteCancelButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -939953567,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.cancel),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * No receiver, so it fits a dialog title slot. It shows are_you_sure, which
     * BuildingViewSingletons.confirmDialogText uses as body text.
     */
    internal val deleteDialogTitle: @Composable (() -> Unit) =
        composableLambdaInstance(
            344051739,
            false,
            @Composable {
                androidx.compose.material3.Text(
                    stringResource(R.string.are_you_sure),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Shows detach_garage with default styling, as button content through the RowScope receiver.
     */
    internal val detachGarageButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -356158373,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.detach_garage),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * deleteCancelButtonLabel, garageSheetCancelButtonLabel and addCircuitSheetCancelButtonLabel
     * all show cancel. Each keeps a distinct key, so they stay separate groups.
     */
    internal val garageSheetCancelButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            1765239404,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.cancel),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * The last of the three cancel labels; its key, -346667093, differs from the other two.
     */
    internal val addCircuitSheetCancelButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -346667093,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.cancel),
                )
            },
        ) as @Composable (RowScope.() -> Unit)
}
