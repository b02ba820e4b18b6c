/*
 * Holds the button labels, an add icon and a confirmation dialog's title and text as fixed
 * composable values. All are created together on the first access to the object, and callers then
 * read them by reference. Every entry passes a constant integer key, false for tracking and a
 * block to composableLambdaInstance, then casts the result to the slot type its caller needs: a
 * RowScope receiver for button content, or plain () -> Unit for icon and dialog slots. No entry
 * captures outer values or holds state, so the entries are independent and can be read in any
 * order.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardeto.installer.R

// Shared composable lambdas used by the building screen, created once with fixed keys.
object BuildingViewSingletons {
    /**
     * The integer is the group key handed to the runtime. false marks the lambda as untracked,
     * which fits a block that reads no outer values. The RowScope receiver goes unused; it exists
     * only so the label can fill a Button's content slot.
     */
    internal val finalizeCommissionButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -318147455,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.finalize_commission),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Unlike the RowScope labels around it, this has no receiver, so it fits icon or content slots
     * typed as plain () -> Unit.
     */
    internal val addIcon: @Composable () -> Unit =
        composableLambdaInstance(
            1108195188,
            false,
            @Composable {
                // The 48 dp size and the primary color are fixed here. colorResource and
                // stringResource are read when the lambda composes, so a locale or configuration
                // change shows new values without replacing this instance.
                androidx.compose.material3.Icon(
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
        ) as @Composable () -> Unit

    /**
     * Shows only R.string.ok. The cast to the RowScope function type is what lets callers pass it
     * straight in as button content.
     */
    internal val okButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            1977308166,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.ok),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Differs from finalizeCommissionButtonLabel only in its key and its resource, finalize
     * instead of finalize_commission.
     */
    internal val finalizeButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            1010260373,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.finalize),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * A cancel label for this screen alone; the confirm dialog uses its own cancel instance
     * further down.
     */
    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1119674089,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.cancel),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Same text as finalizeCommissionButtonLabel, but with no RowScope receiver, so it fits a
     * plain () -> Unit slot rather than button content.
     */
    internal val confirmDialogTitle: @Composable (() -> Unit) =
        composableLambdaInstance(
            310304860,
            false,
            @Composable {
                // Reads the same finalize_commission resource as finalizeCommissionButtonLabel, so
                // editing that string changes both texts.
                androidx.compose.material3.Text(
                    stringResource(R.string.finalize_commission),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Like confirmDialogTitle, this has no receiver, so it fills a plain () -> Unit text slot.
     */
    internal val confirmDialogText: @Composable (() -> Unit) =
        composableLambdaInstance(
            -754662371,
            false,
            @Composable {
                // are_you_sure is also the resource behind
                // EditFormViewSingletons.deleteDialogTitle, so one string edit changes both
                // screens.
                androidx.compose.material3.Text(
                    stringResource(R.string.are_you_sure),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Same label as cancelButtonLabel, kept as a separate instance with its own key.
     */
    internal val confirmDialogCancelButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            425753122,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.cancel),
                )
            },
        ) as @Composable (RowScope.() -> Unit)
}
