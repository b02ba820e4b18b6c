/*
 * Builds the list rows of the installer screens. AdapterItem takes an item of one of several data
 * types, picks the icons, colors and texts for it, and passes them to AdapterCard, which lays them
 * out in a Material ListItem. Each row sits in a SwipeToDismissBox whose end-to-start swipe is
 * enabled only for install sites and for circuits that allow deletion. DismissBackground paints
 * the red delete backdrop that this swipe uncovers. A swipe never leaves a row dismissed: it only
 * reports the item through onDelete, so the caller decides whether the row goes away.
 */
package com.gardeto.installer.ui.subviews

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardeto.installer.R
import com.gardeto.installer.network.data.Building
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.Garage
import com.gardeto.installer.network.data.InstallSite
import com.gardeto.installer.network.data.Submission

/**
 * Lays out one row from optional parts. Each null argument drops its slot, and a null color falls
 * back to Color.Unspecified, which leaves the icon untinted or the text background unpainted.
 */
@Composable
fun AdapterCard(
    modifier: Modifier = Modifier,
    mainIcon: Int? = null,
    mainIconTint: Color? = null,
    supportingIcon: Int? = null,
    supportingIconTint: Color? = null,
    trailingIcon: Int? = null,
    trailingIconTint: Color? = null,
    showDisclosure: Boolean = false,
    title: String,
    titleBgColor: Color? = null,
    supportingText: String? = null,
    supportingTextBgColor: Color? = null,
    progress: Int? = null
) {
    // The title is clipped to a 12dp rounded shape before its background is drawn, so a highlight
    // color, such as a submission's status color, shows as a pill rather than a rectangle.
    ListItem(
        headlineContent = {
            Text(
                text = title,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(titleBgColor ?: Color.Unspecified),
                style = MaterialTheme.typography.titleMedium
            )
        },
        modifier = modifier
            .clip(MaterialTheme.shapes.small),
        supportingContent = {
            Row {
                supportingIcon?.let {
                    Icon(
                        painter = painterResource(id = it),
                        contentDescription = title,
                        modifier = Modifier
                            .size(16.dp)
                            .padding(end = 8.dp),
                        tint = supportingIconTint ?: Color.Unspecified
                    )
                }
                supportingText?.let {
                    // Text on a colored badge is drawn white and plain text black; for example, a
                    // three-phase circuit passes Color.Black as the badge color, so its "3P" reads
                    // white on black.
                    val textColor = if (supportingTextBgColor == null) {
                        Color.Black
                    } else {
                        Color.White
                    }
                    Text(
                        text = supportingText,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(supportingTextBgColor ?: Color.Unspecified)
                            .padding(horizontal = 4.dp),
                        color = textColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

            }
        },
        leadingContent = {
            mainIcon?.let {
                Icon(
                    painter = painterResource(id = it),
                    contentDescription = title,
                    modifier = Modifier.size(32.dp),
                    tint = mainIconTint ?: Color.Unspecified
                )
            }
        },
        trailingContent = {
            Row {
                // Progress is formatted through the progress_percentage string resource and placed
                // first, so the percentage, the trailing icon and the chevron read left to right
                // in that order.
                progress?.let {
                    Text(
                        text = stringResource(R.string.progress_percentage, it),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                trailingIcon?.let {
                    Icon(
                        painter = painterResource(id = it),
                        contentDescription = title,
                        modifier = Modifier.size(20.dp),
                        tint = trailingIconTint ?: Color.Unspecified
                    )
                }
                // The chevron's 16dp start padding keeps it apart from a trailing status icon
                // drawn just before it.
                if (showDisclosure) {
                    Icon(
                        painter = painterResource(R.drawable.ic_chevron),
                        contentDescription = stringResource(R.string.select),
                        modifier = Modifier
                            .padding(start = 16.dp)
                            .size(20.dp)
                    )
                }
            }
        }
    )
}

/**
 * Shows a building-style row with a tinted main icon, a colored status icon, a highlighted title
 * and the chevron.
 */
@Composable
private fun PreviewItemCard() {
    MaterialTheme {
        AdapterCard(
            mainIcon = R.drawable.ic_building,
            mainIconTint = colorResource(R.color.blue),
            trailingIcon = R.drawable.ic_circuit_description,
            trailingIconTint = colorResource(R.color.status_normal),
            showDisclosure = true,
            title = "Building 1",
            titleBgColor = colorResource(R.color.status_normal)
        )
    }
}

/**
 * Shows a circuit-style row whose phase label "1P / 32" sits on a yellow badge, with no chevron.
 */
@Composable
private fun PreviewItemCardDescription() {
    MaterialTheme {
        AdapterCard(
            mainIcon = R.drawable.ic_circuit_row,
            showDisclosure = false,
            title = "CBx1",
            supportingText = "1P / 32",
            supportingTextBgColor = Color.Yellow
        )
    }
}

/**
 * item is typed as Any and dispatched on its runtime type. The same object is passed back to
 * onClick and onDelete, and hasGarage is read only for circuits.
 */
@Composable
fun AdapterItem(
    item: Any,
    modifier: Modifier = Modifier,
    onClick: (Any) -> Unit = {},
    onDelete: (Any) -> Unit = {},
    hasGarage: Boolean,
) {
    // The swipe state below keeps the callback it was created with, so reading item through this
    // updated state lets onDelete receive the row's current item after a recomposition with a new
    // one.
    val currentItem by rememberUpdatedState(item)
    // A swipe counts once the row has moved a quarter of the available distance; on a 400px swipe
    // range, releasing past 100px confirms it.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                // Only an end-to-start swipe reaches onDelete, and returning false lets the box
                // spring back: a row kept after a cancelled delete comes back with the same key,
                // and a saved dismissed state would leave it swiped out of sight.
                SwipeToDismissBoxValue.EndToStart -> {
                    onDelete(currentItem)
                    false
                }

                SwipeToDismissBoxValue.StartToEnd,
                SwipeToDismissBoxValue.Settled -> false
            }
        },
        positionalThreshold = { distance -> distance * 0.25f }
    )
    // Only install sites, and circuits whose deleteAllowed() returns true, can be swiped;
    // submissions, buildings, garages, strings and any other type stay fixed. Start-to-end swiping
    // is always off.
    val enableDismissFromEndToStart = when (currentItem) {
        is Submission, is Building, is Garage -> false
        is InstallSite -> true
        is Circuit -> (currentItem as? Circuit)?.deleteAllowed() == true
        else -> false
    }
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { DismissBackground(dismissState, item) },
        modifier = modifier,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = enableDismissFromEndToStart
    ) {
        // This is a when statement with no else, so an item of an unlisted type renders an empty
        // box with no card. A plain String becomes a yellow warning row without a chevron.
        when (item) {
            is InstallSite -> AdapterCard(
                modifier = Modifier.clickable {
                    // Install sites stay clickable even when expired; isExpired only hides the
                    // chevron. The title falls back to inviteId when there is no building or it
                    // has no name.
                    onClick(item)
                },
                mainIcon = R.drawable.ic_building,
                title = item.building?.name
                    ?: item.inviteId,
                showDisclosure = !item.isExpired,
            )

            is Building -> AdapterCard(
                title = item.name
            )

            is Garage -> AdapterCard(
                title = item.name
            )

            is Circuit -> {
                // needsChanges(hasGarage) supplies the trailing status symbol and its color, so
                // the result depends on whether the site has a garage.
                val changes = item.needsChanges(hasGarage)
                // The modem icon appears only when the circuit has a modem, tinted green when
                // modemActivation() is true and gray otherwise.
                AdapterCard(
                    modifier = Modifier.clickable {
                        onClick(item)
                    },
                    mainIcon = item.type.icon(),
                    supportingIcon = if (item.modem != null) R.drawable.ic_cell_bars else null,
                    supportingIconTint = if (item.modemActivation()) Color.Green else Color.Gray,
                    trailingIcon = changes.symbol,
                    trailingIconTint = changes.color,
                    showDisclosure = true,
                    title = item.shownName(),
                    supportingText = when (item.phaseType) {
                        // Three-phase circuits show the fixed label "3P" on a black badge. Other
                        // circuits show their phase name on the phase's own color. A phase with no
                        // colorId gives a null background, so its name renders black with no
                        // badge.
                        Circuit.PhaseType.ThreePhase -> "3P"
                        else -> item.phase?.name
                    },
                    supportingTextBgColor =
                        if (item.phaseType == Circuit.PhaseType.ThreePhase) {
                            Color.Black
                        } else {
                            item.phase?.colorId?.let { colorResource(id = it) }
                        }
                )
            }

            is Submission -> AdapterCard(
                modifier = Modifier.clickable {
                    // Submissions open on click, like install sites and circuits. Their title and
                    // its highlight come from the resource ids returned by message() and
                    // messageBg().
                    onClick(item)
                },
                mainIcon = R.drawable.ic_submission_progress,
                title = stringResource(item.message()),
                titleBgColor = colorResource(item.messageBg()),
                showDisclosure = true,
                progress = item.progress
            )

            is String -> AdapterCard(
                mainIcon = R.drawable.ic_warning,
                mainIconTint = Color.Yellow,
                title = item,
                showDisclosure = false
            )
        }
    }
}

/**
 * Paints what the swipe uncovers. The color follows the current dismissDirection, so it is red
 * only while the row is dragged end-to-start and the item is an install site or a deletable
 * circuit.
 */
@Composable
fun DismissBackground(dismissState: SwipeToDismissBoxState, item: Any) {
    val color = when (dismissState.dismissDirection) {
        SwipeToDismissBoxValue.StartToEnd -> Color.Transparent
        SwipeToDismissBoxValue.EndToStart -> {
            // deleteAllowed() is checked again here, so the backdrop stays clear for a circuit
            // that cannot be deleted.
            when (item) {
                is Circuit -> {
                    if (item.deleteAllowed()) {
                        colorResource(R.color.red)
                    } else {
                        Color.Transparent
                    }
                }

                is InstallSite -> colorResource(R.color.red)
                else -> Color.Transparent
            }
        }

        SwipeToDismissBoxValue.Settled -> Color.Transparent
    }
    // The row fills the box behind the card, and the weighted Spacer pushes the delete icon to the
    // end edge, the side an end-to-start swipe uncovers.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(color)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "delete",
            tint = colorResource(R.color.text_color_button)
        )

    }
}
