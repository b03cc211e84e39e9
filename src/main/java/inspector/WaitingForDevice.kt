/*
 * Shows a centered empty state for when no device is available: a small spinner, a bold title and
 * a muted hint, stacked in a column. The caller's modifier sizes the outer Box, which centers the
 * column inside whatever space it is given.
 */
package inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId
import inspector.chrome.ChromeColors

/**
 * Centered "Waiting for a device" empty state with a spinner and a short hint
 * on how to connect a device.
 */
@Composable
fun WaitingForDevice(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.uiId("inspector.waitingForDevice"),
        contentAlignment = Alignment.Center,
    ) {
        // The 360dp width cap keeps the hint wrapping into short lines on wide windows, and the
        // 24dp horizontal padding keeps the text off the edges on narrow ones. spacedBy puts 12dp
        // between each pair of children.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp).widthIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 28dp size with a 2dp stroke keeps the spinner light next to the 14sp title.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = ChromeColors.surfaceColor,
                strokeWidth = 2.dp,
            )
            Text(
                text = "Waiting for a device",
                color = ConductorChromeTokens.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The two-sentence hint wraps within the width cap; center alignment and an 18sp line
            // height keep its lines even under the centered title.
            Text(
                text = "Connect a device over USB, or start an emulator or simulator. " +
                    "The inspector starts as soon as one is selected.",
                color = ChromeColors.muted,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
        }
    }
}
