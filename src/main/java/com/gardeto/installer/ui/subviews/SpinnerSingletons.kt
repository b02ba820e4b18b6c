/*
 * Keeps a Spinner called with no arguments as an internal composable lambda.
 */
package com.gardeto.installer.ui.subviews

import androidx.compose.runtime.Composable

internal val spinnerSample: @Composable (() -> Unit) = @Composable { Spinner() }
