/*
 * Shows an indeterminate circular progress indicator centred in all the space its parent gives,
 * plus a preview that draws it inside MaterialTheme.
 */
package com.gardeto.installer.ui.subviews

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

@Composable
fun Spinner() {
    // Filling the parent and centring on both axes puts the indicator in the middle of the
    // available area instead of its top-left corner.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.wrapContentWidth(Alignment.CenterHorizontally)
        )
    }
}

@Preview(showBackground = true, widthDp = 320)
@Composable
fun PreviewLoading() {
    // The theme supplies the indicator's colours in the preview.
    MaterialTheme {
        Spinner()
    }
}
