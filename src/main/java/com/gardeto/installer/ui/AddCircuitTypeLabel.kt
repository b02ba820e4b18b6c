/*
 * Renders a circuit type's name as plain text; the RowScope receiver restricts calls to inside a
 * Row.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.gardeto.installer.network.data.Circuit

@Composable
internal fun RowScope.AddCircuitTypeLabel(childType: Circuit.CircuitType) {
        Text(text = childType.name)
    }
