/*
 * Holds fixed Compose text labels for an item card; the two button labels have a RowScope receiver
 * to match the content slot that Material 3 buttons take.
 */
package inspector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import inspector.chrome.ChromeColors

internal object ItemCardLabels {
  /**
   * Drawn in the surface color with its own padding, so any background behind it comes from the
   * caller.
   */
  val recommendedLabel: @Composable () -> Unit = {
    Text(
      "Recommended",
      modifier =
        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
      color = ChromeColors.surfaceColor,
      fontSize = 10.5.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  val copyButton: @Composable RowScope.() -> Unit = {
    Text(
      "Copy",
      color = ChromeColors.fg,
      fontSize = 12.5.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  /**
   * With no color given, Insert takes the surrounding content color, unlike Copy.
   */
  val insertButton: @Composable RowScope.() -> Unit = {
    Text(
      "Insert",
      fontSize = 12.5.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}
