/*
 * Shows a power type's name as text; it is private, so it is usable only in this file.
 */
package com.gardeto.installer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.gardeto.installer.network.data.Circuit

@Composable
private fun EditCircuitPowerTypeLabel(powerType: Circuit.PowerType) {
    Text(text = powerType.name)
}
