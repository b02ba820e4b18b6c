package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import com.gardeto.installer.R

// Shared composable lambdas used by the manual install screen and its previews, created once with fixed keys.
object ManualAddInstallViewSingletons {
    internal val addButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -216578324,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.add),
                    color = colorResource(R.color.gardeto_primary),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Passes an empty lambda as the first argument, so the screen renders with a no-op callback
     * and the default invite.
     */
    internal val manualAddInstallSample: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1506179585,
            false,
            @Composable { ManualAddInstallView({}) },
        ) as @Composable (() -> Unit)

    /**
     * Same screen with mockInvite supplied as initialText, so both the default and invite cases render.
     */
    internal val manualAddInstallInviteSample: @Composable (() -> Unit) =
        composableLambdaInstance(
            48805100,
            false,
            @Composable { ManualAddInstallView({}, initialText = mockInvite) },
        ) as @Composable (() -> Unit)
}
