/*
 * Shows a garage's name as text; its RowScope receiver restricts calls to inside a Row.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.gardeto.installer.network.data.Garage

@Composable
internal fun RowScope.GarageNameLabel(garage: Garage) {
    Text(text = garage.name)
}
