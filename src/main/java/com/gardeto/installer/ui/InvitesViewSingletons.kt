/*
 * Gives the invites screen its remove, ok, retry and update button labels, plus titles and text
 * for an expired invite and a required update. Button labels take a RowScope receiver for button
 * content, while titles and text take none and fit plain slots. Every entry is a keyed, untracked
 * composableLambdaInstance with no captured values, and all are initialized when the object is
 * first read.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.gardeto.installer.R

// Shared composable lambdas used by the invites screen, created once with fixed keys.
object InvitesViewSingletons {
    /**
     * Shows the remove string with default styling, unlike the red delete label in the edit form.
     */
    internal val removeButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -86145504,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.remove),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * The same ok text as BuildingViewSingletons.okButtonLabel, but a separate object with its own
     * key.
     */
    internal val okButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -321419042,
            false,
            @Composable { it: RowScope ->
                androidx.compose.material3.Text(
                    stringResource(R.string.ok),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * No receiver, so it can fill a dialog title slot.
     */
    internal val expiredInviteTitle: @Composable (() -> Unit) =
        composableLambdaInstance(
            -1356442823,
            false,
            @Composable {
                Text(
                    stringResource(
                        R.string.this_invite_has_expired,
                    ),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Calls the imported Text rather than the fully qualified material3 name; both refer to the
     * same composable.
     */
    internal val retryButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -531563330,
            false,
            @Composable { it: RowScope ->
                Text(
                    stringResource(R.string.retry),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    /**
     * Reads the update string; like the other labels, the RowScope receiver goes unused.
     */
    internal val updateButtonLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -516144015,
            false,
            @Composable { it: RowScope ->
                Text(
                    stringResource(R.string.update),
                )
            },
        ) as @Composable (RowScope.() -> Unit)

    internal val updateRequiredTitle: @Composable (() -> Unit) =
        composableLambdaInstance(
            2096104522,
            false,
            @Composable {
                // Passes the string through the named text parameter, which renders the same as
                // the positional form used elsewhere.
                Text(
                    text = stringResource(R.string.update_required),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Body text for the update case, given the same plain slot type as updateRequiredTitle.
     */
    internal val updateRequiredText: @Composable (() -> Unit) =
        composableLambdaInstance(
            -860099351,
            false,
            @Composable {
                Text(
                    text =
                        stringResource(
                            R.string.this_app_needs_to_be_updated,
                        ),
                )
            },
        ) as @Composable (() -> Unit)
}
