/*
 * Holds two ready-made AdapterCard composables as internal lambdas. One passes only the required
 * icon and title, and the other sets every optional argument.
 */
package com.gardeto.installer.ui.subviews

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.gardeto.installer.R

/**
 * Only mainIcon and title are passed, so every other argument falls back to AdapterCard's
 * defaults.
 */
internal val adapterCardBuildingSample: @Composable (() -> Unit) = @Composable {
    AdapterCard(
        mainIcon = R.drawable.ic_building,
        title = "Maple Court",
    )
}

/**
 * Sample that sets every optional AdapterCard argument, with showDisclosure enabled.
 */
internal val adapterCardEvseSample: @Composable (() -> Unit) = @Composable {
    AdapterCard(
        mainIcon = R.drawable.ic_evse,
        supportingIcon = R.drawable.ic_cell_bars,
        supportingIconTint = Color.Green,
        showDisclosure = true,
        trailingIcon = R.drawable.ic_warning,
        trailingIconTint = Color.Yellow,
        title = "1LOVE",
        supportingText = "Modem activated",
    )
}
