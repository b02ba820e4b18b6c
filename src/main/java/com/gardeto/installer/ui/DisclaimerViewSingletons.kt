/*
 * Provides two button labels, cancel and agree, as untracked composable lambdas with fixed keys.
 * Each is cast to a RowScope receiver type so it can serve directly as button content.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.gardeto.installer.R

// Shared composable lambdas used by the disclaimer screen, created once with fixed keys.
object DisclaimerViewSingletons {
    /**
     * Separate from the cancel labels in the other objects; its own key keeps it a distinct group.
     */
    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            1085017260,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.cancel),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Shows only the agree string and captures nothing.
     */
    internal val agreeButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -558675357,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.agree),
                )
            },
        ) as @Composable (RowScope.() -> Unit)
}
