/*
 * Renders lists of arbitrary items as Compose columns on a gray background, with each row drawn by
 * AdapterItem and given tap and delete callbacks that receive that row's item. The flat overload
 * lays the items out in a lazy column. The sectioned overload writes a header for each map key and
 * reuses the flat overload for that key's items, all inside one scrolling column. hasGarage passes
 * unchanged to every row.
 */
package com.gardeto.installer.ui.subviews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.gardeto.installer.R

/**
 * With the default arguments the list is empty and both callbacks do nothing, so only the padded
 * background appears.
 */
@Composable
fun ListView(
    modifier: Modifier = Modifier,
    list: List<Any> = emptyList(),
    onClick: (Any) -> Unit = { _ -> },
    onRemove: (Any) -> Unit = { _ -> },
    hasGarage: Boolean = true
) {
    LazyColumn(
        modifier = modifier
            .background(color = colorResource(id = R.color.gray_80)),
        contentPadding =
            PaddingValues(
                horizontal = 0.dp,
                vertical = 8.dp
            )
    ) {
        // Each key joins the index and the item's hash, so index 2 with hash 17 gives "2 17".
        // Equal items at different positions still get distinct keys, but an item that changes
        // position gets a new key.
        itemsIndexed(
            list,
            key = { index, item -> "$index ${item.hashCode()}" },
            itemContent = { _, item ->
                AdapterItem(
                    item = item,
                    modifier =
                        Modifier
                            .padding(
                                horizontal = 8.dp,
                                )
                            .padding(top = 4.dp),
                    onClick = {
                        onClick.invoke(item)
                    },
                    onDelete = {
                        onRemove.invoke(item)
                    },
                    hasGarage = hasGarage
                )
            }
        )
    }
}

/**
 * Sections appear in the map's iteration order, and an empty map gives an empty column.
 */
@Composable
fun ListView(
    sections: Map<String, List<Any>>,
    modifier: Modifier = Modifier,
    onClick: (Any) -> Unit = { _ -> },
    onRemove: (Any) -> Unit = { _ -> },
    hasGarage: Boolean = true
) {
    // A lazy column cannot be measured with the unbounded height that verticalScroll gives its
    // children, so each nested list needs the heightIn cap.
    Column(
        modifier =
            modifier
                .background(color = colorResource(id = R.color.gray_80))
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header is written even when that key's list is empty.
        sections.entries.forEach { entry ->
            Text(
                entry.key,
                modifier =
                    Modifier
                        .padding(start = 16.dp)
                    .padding(top = 8.dp)
            )
            // Each section gets its own LazyColumn, at most a screen high inside the scrolling column.
            ListView(
                modifier = Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
                list = entry.value,
                onClick = onClick,
                onRemove = onRemove,
                hasGarage = hasGarage
            )
        }
    }
}
