/*
 * Shows the two states of a connection attempt: a spinner with guidance while connecting, and a
 * problem panel with a retry button and an expandable raw error message. ConnectProblem owns the
 * details-visible flag and passes it, along with a toggle lambda, into ConnectProblemContent. That
 * way the inline and centered layouts share the same texts, buttons and details block. Each
 * container is tagged through uiId.
 */
package inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Spinner
import ge.devtool.app.ui.chrome.uiId

@Composable
fun ConnectingContent(modifier: Modifier = Modifier) {
    // spacedBy with CenterVertically both puts 10dp between the spinner and the two texts and
    // centers the whole group vertically.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).uiId("editor.record.connecting"),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spinner(size = 18.dp)
        Text(
            "Connecting to the app…",
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            "Keep the app open on the device.",
            color = ConductorChromeTokens.textDim,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// Inline mode lays the content out left-aligned across the width; otherwise it is centered in the available space.
@Composable
fun ConnectProblem(
    message: String,
    onRetry: () -> Unit,
    inline: Boolean,
    modifier: Modifier = Modifier,
) {
    // The flag is remembered outside the inline branch, so switching between inline and centered
    // layout keeps the details open or closed; it starts hidden each time ConnectProblem enters
    // composition.
    var showDetails by remember { mutableStateOf(false) }

    if (inline) {
        Column(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)
                .uiId("editor.record.connectProblem"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) { ConnectProblemContent(inline, onRetry, showDetails, { showDetails = !showDetails }, message) }
    } else {
        Box(
            modifier = modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The uiId sits on the inner Column, not the padded Box, so in both layouts the id
            // marks the column that holds the content.
            Column(
                modifier = Modifier.uiId("editor.record.connectProblem"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { ConnectProblemContent(inline, onRetry, showDetails, { showDetails = !showDetails }, message) }
        }
    }
}

/**
 * Emits its children straight into the caller's Column, so spacing and alignment come from there:
 * 6dp and start-aligned inline, 8dp and centered otherwise.
 */
@Composable
private fun ConnectProblemContent(
    inline: Boolean,
    onRetry: () -> Unit,
    showDetails: Boolean,
    onToggleDetails: () -> Unit,
    message: String,
) {
    Text(
        "Couldn't reach the app", color = ConductorChromeTokens.text,
        fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
    )
    // Alignment follows inline so that wrapped lines match the column's own alignment.
    Text(
        "Open it on the device and check that this build includes the Dev Scenario SDK.",
        color = ConductorChromeTokens.textDim,
        fontSize = 11.5.sp,
        textAlign = if (inline) TextAlign.Start else TextAlign.Center,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActionButton("Try again", onClick = onRetry, color = ConductorChromeTokens.text)
        // The label tracks showDetails; clicking runs the toggle, which inverts the flag in
        // ConnectProblem and recomposes with the new label and details visibility.
        ActionButton(
            if (showDetails) "Hide details" else "Details",
            onClick = onToggleDetails, color = ConductorChromeTokens.textDim,
        )
    }
    if (showDetails) {
        // SelectionContainer lets the user select and copy the raw message; it is only composed
        // while details are shown.
        SelectionContainer { DetailText(message) }
    }
}

@Composable
private fun DetailText(text: String) {
    // Width is capped at 420dp so long messages wrap. clip comes before background so the fill
    // gets rounded corners, and padding comes after background so the spacing lies inside the
    // shaded area.
    Text(
        text = text,
        modifier = Modifier.widthIn(max = 420.dp)
            .clip(RoundedCornerShape(5.dp)).background(ConductorChromeTokens.bg2).padding(8.dp),
        color = ConductorChromeTokens.textMuted,
        fontSize = 10.5.sp,
        fontFamily = AppFonts.mono,
    )
}
