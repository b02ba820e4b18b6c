package com.gardeto.installer.ui.subviews

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.gardeto.installer.R

/**
 * Sample AdapterCard with only an icon and a label; every other parameter keeps its default.
 */
internal val adapterCardBuildingSample: @Composable (() -> Unit) = @Composable {
    AdapterCard(
        adapterIcon = R.drawable.ic_building,
        label = "Maple Court",
    )
}

/**
 * Sample that sets every optional AdapterCard argument, with showWarning enabled.
 */
internal val adapterCardEvseSample: @Composable (() -> Unit) = @Composable {
    AdapterCard(
        adapterIcon = R.drawable.ic_evse,
        statusIcon = R.drawable.ic_cell_bars,
        statusColor = Color.Green,
        showWarning = true,
        warningIcon = R.drawable.ic_warning,
        warningColor = Color.Yellow,
        label = "1LOVE",
        message = "Modem activated",
    )
}
