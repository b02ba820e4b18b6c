/*
 * A single Compose row for typing invite text and handing it to the caller: a label, a single-line
 * field, and an add button that appears only once the field holds text. The text lives in
 * remembered local state seeded from initialText. Pressing the button passes the current text to
 * onAddClick and then empties the field, which removes the button again. Two previews render the
 * row empty and pre-filled.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gardeto.installer.R

/**
 * Sample text used only by the pre-filled preview below.
 */
internal val mockInvite = "23908j4nv-12390jv9-1293j9f-vnkj3298"

/**
 * Provides a text field with a manual add button to add an installation
 */
@Composable
fun ManualAddInstallView(
    onAddClick: (text: String) -> Unit,
    modifier: Modifier = Modifier,
    initialText: String = ""
) {

    // Remember keeps the typed text across recompositions, so initialText is read only on first
    // composition and later changes to that argument do not reset the field.
    var inviteText by remember {
        mutableStateOf(initialText)
    }

    val focusManager = LocalFocusManager.current

    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // Every child aligns by baseline, so the label, field text and button text line up despite
        // the row's top alignment.
        Text(stringResource(R.string.invite), modifier = Modifier.alignByBaseline())

        TextField(
            modifier = Modifier
                .onFocusChanged {
                    // When the field loses focus, focus is cleared for the whole screen, the same
                    // call the keyboard's Done action makes.
                    if (!it.isFocused) {
                        focusManager.clearFocus()
                    }
                }
                .padding(horizontal = 4.dp)
                .alignByBaseline()
                .weight(1f),
            value = inviteText,
            onValueChange = {
                inviteText = it
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
            }),
            singleLine = true
        )

        // The button is composed only while the text is non-empty, so an empty field offers no way
        // to call onAddClick.
        if (inviteText.isNotEmpty()) {
            TextButton({
                onAddClick(inviteText)
                // Clearing runs after the callback, so the callback receives the full text before
                // the field empties and the button disappears.
                inviteText = ""
            }, modifier = Modifier
                .alignByBaseline()
                .width(80.dp)) {
                Text(stringResource(R.string.add_button), textAlign = TextAlign.Center)
            }
        }

    }

}

@Preview
@Composable
private fun PreviewManualAddInstallView() {

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            ManualAddInstallView(onAddClick = { })
        }
    }

}

@Preview
@Composable
private fun PreviewManualAddInstallViewWithText() {

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            ManualAddInstallView(initialText = mockInvite, onAddClick = { })
        }
    }

}
