/*
 * Renders inspector panels in Compose: a labelled attribute block, a two-state status chip, and a
 * card for a list item with a title, a value and action buttons. ItemCard builds its content from
 * two private composables, a title row and a button row. The item's recommended flag controls the
 * card's border, background and title color, and whether a badge appears. Colors come from
 * ChromeColors, button shapes from ConductorChromeTokens, and the monospace font from the
 * LocalMonoFontFamily composition local. No state is kept here, so each call draws only from its
 * arguments and the current theme.
 */
package inspector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.LocalMonoFontFamily
import inspector.chrome.ChromeColors

@Composable
internal fun Attr(
    label: String,
    value: String,
) {
    // A blank value, empty or only whitespace, emits nothing at all, not even the label, so
    // callers can pass optional fields without checking them first.
    if (value.isBlank()) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            color = ChromeColors.muted(),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )

        // Only the value is wrapped in SelectionContainer, so users can select and copy the value
        // text but not the label above it.
        SelectionContainer {
            // The font family is read from a composition local, so whatever provides
            // LocalMonoFontFamily decides how values are typeset.
            val family = LocalMonoFontFamily.current

            Text(
                text = value,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ChromeColors.inspectorCodeBg(), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = ChromeColors.fg(),
                fontSize = 12.sp,
                fontFamily = family,
            )
        }
    }
}

@Composable
internal fun StatusChip(
    label: String,
    active: Boolean,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (active) {
            // The active state tints from borderColor at 10% fill and 30% stroke, with the text in
            // full borderColor; the other state uses the theme chip background and border.
            ChromeColors.borderColor.copy(alpha = 0.1f)
        } else {
            ChromeColors.inspectorChipBg()
        },
        border = BorderStroke(
            1.dp,
            if (active) ChromeColors.borderColor.copy(alpha = 0.3f) else ChromeColors.border(),
        ),
    ) {
        // The prefix is a check mark when active and a cross otherwise, joined to the label by one
        // space; for example, label "Enabled" with active true shows "✓ Enabled".
        val icon = if (active) "\u2713" else "\u2715"
        val text = icon + " " + label

        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = if (active) ChromeColors.borderColor else ChromeColors.muted(),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun ItemCard(
    item: InspectorNode.ListItem,
    onCopy: () -> Unit,
    onSelect: (() -> Unit)?,
) {
    // Recommended items get a surfaceColor border at 35% alpha and a 4% fill. Other items use the
    // theme border and the same code background as Attr values.
    val border = if (item.recommended) {
        ChromeColors.surfaceColor.copy(alpha = 0.35f)
    } else {
        ChromeColors.border()
    }
    val background = if (item.recommended) {
        ChromeColors.surfaceColor.copy(alpha = 0.04f)
    } else {
        ChromeColors.inspectorCodeBg()
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = background,
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The column stacks the title row, the selectable value and then the buttons, with 8dp
            // between each.
            showItemTitleRow(item = item)

            SelectionContainer {
                val family = LocalMonoFontFamily.current

                Text(
                    text = item.valueLabel,
                    color = ChromeColors.key(),
                    fontSize = 11.5.sp,
                    fontFamily = family,
                    lineHeight = 17.sp,
                )
            }

            // onSelect is passed through as the optional second action, so a null onSelect leaves
            // the card with only the copy button.
            showActionButtons(
                onClick = onCopy,
                onSecondary = onSelect,
            )
        }
    }
}

@Composable
private fun showItemTitleRow(
    item: InspectorNode.ListItem,
) {
    val family = LocalMonoFontFamily.current

    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.titleLabel,
            color = if (item.recommended) ChromeColors.surfaceColor else ChromeColors.muted(),
            fontWeight = FontWeight.SemiBold,
            fontFamily = family,
            style = MaterialTheme.typography.labelSmall,
        )

        // The badge appears only for recommended items, on a circle-shaped surface tinted at 12%
        // alpha, with its content supplied by ItemCardLabels.
        if (item.recommended) {
            Surface(
                shape = CircleShape,
                color = ChromeColors.surfaceColor.copy(alpha = 0.12f),
            ) {
                ItemCardLabels.recommendedLabel()
            }
        }
    }
}

@Composable
private fun showActionButtons(
    onClick: () -> Unit,
    onSecondary: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons use weight 1f, so when onSecondary is present they split the row evenly.
        // When it is absent, the copy button fills the whole width.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .weight(1f)
                .height(32.dp),
            shape = ConductorChromeTokens.buttonShape(),
            border = BorderStroke(1.dp, ChromeColors.border()),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) {
            // The button's RowScope is handed to ItemCardLabels.copyButton through this.
            ItemCardLabels.copyButton(this)
        }

        // A null onSecondary leaves the filled button out entirely rather than showing it
        // disabled.
        if (onSecondary != null) {
            // The filled button uses ConductorChromeTokens.primary with white content. It keeps
            // the same shape, height and padding as the outlined button so the two line up.
            Button(
                onClick = onSecondary,
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp),
                shape = ConductorChromeTokens.buttonShape(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ConductorChromeTokens.primary,
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                ItemCardLabels.insertButton(this)
            }
        }
    }
}
