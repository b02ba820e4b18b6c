/*
 * Builds Material 3 color sets for text fields, segmented buttons and buttons, each switched by an
 * applyButton flag. When the flag is true, text field and segmented button borders turn yellow,
 * and buttons swap their primary and button-text colors between container and content. These
 * functions read theme defaults and color resources, so they must be called from composition.
 */
package com.gardeto.installer

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview

/**
 * [gardeToTextFieldColors] which changes text field colors to depend on some state (so that the color changes appropriately)
 */
@Composable
fun gardeToTextFieldColors(applyButton: Boolean): TextFieldColors {
    // Starts from the theme's default text field colors and overrides only indicator and
    // placeholder colors; placeholders stay gray in every state, including disabled and error,
    // whatever the flag is.
    return TextFieldDefaults.colors().copy(
        focusedIndicatorColor =
            if (applyButton)
                Color.Yellow
            else
                TextFieldDefaults.colors().focusedIndicatorColor,
        unfocusedIndicatorColor =
            if (applyButton)
                Color.Yellow
            else
                TextFieldDefaults.colors().unfocusedIndicatorColor,
        focusedPlaceholderColor = Color.Gray,
        unfocusedPlaceholderColor = Color.Gray,
        disabledPlaceholderColor = Color.Gray,
        errorPlaceholderColor = Color.Gray,
    )
}

/**
 * Borders reuse the text field focused indicator color instead of a segmented button default, so
 * they match the text fields.
 */
@Composable
fun gardeToSegmentedButtonColors(applyButton: Boolean): SegmentedButtonColors {
    // Highlighted buttons get a yellow border, the rest the default focused indicator color
    return SegmentedButtonDefaults.colors().copy(
        activeBorderColor =
            if (applyButton)
                Color.Yellow
            else
                TextFieldDefaults.colors().focusedIndicatorColor,
        inactiveBorderColor =
            if (applyButton)
                Color.Yellow
            else
                TextFieldDefaults.colors().focusedIndicatorColor
    )
}

@Composable
fun gardeToButtonColors(applyButton: Boolean = false): ButtonColors {
    // Disabled colors equal the enabled ones, so a disabled button looks unchanged; with the flag
    // set, the primary color moves from the background to the content.
    return if (!applyButton)
        ButtonColors(
            containerColor = colorResource(R.color.gardeto_primary),
            contentColor = colorResource(R.color.text_color_button),
            disabledContainerColor = colorResource(R.color.gardeto_primary),
            disabledContentColor = colorResource(R.color.text_color_button)
        )
    else
        ButtonColors(
            containerColor = colorResource(R.color.text_color_button),
            contentColor = colorResource(R.color.gardeto_primary),
            disabledContainerColor = colorResource(R.color.text_color_button),
            disabledContentColor = colorResource(R.color.gardeto_primary)
        )
}

@Preview
@Composable
private fun PreviewGardetoTextFieldColors() {
    MaterialTheme {
        // Default Text Field
        val fieldColors = gardeToTextFieldColors(true)
        // The empty value keeps the placeholder visible, so its gray color shows next to the
        // yellow indicators set by the flag.
        TextField(
            value = "",
            onValueChange = {},
            // DefaultTextField's placeholder
            placeholder = { Text("Placeholder") },
            colors = fieldColors
        )
    }
}
