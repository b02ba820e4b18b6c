/*
 * Shows a phase type's name as text; it is private, so it is usable only in this file.
 */
package com.gardeto.installer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.gardeto.installer.network.data.Circuit

@Composable
private fun EditCircuitPhaseTypeLabel(phaseType: Circuit.PhaseType) {
    Text(text = phaseType.name)
}
