/*
 * Supplies small composables for the inspector chrome: a settings icon, a close icon and a seconds
 * label for a millisecond duration, each exposed as a lambda held on a singleton object.
 */
package inspector

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

internal object InspectorComposables {
    /**
     * Object properties are built once, so every caller reading these gets the same lambda
     * instance.
     */
    val settingsIconLambda: @Composable () -> Unit = { settingsIcon() }

    val closeIconLambda: @Composable () -> Unit = { closeIcon() }

    val durationLambda: @Composable (Long) -> Unit = { durationText(it) }

    @Composable
    private fun settingsIcon() {
        Icon(
            ConductorIcons.settings(),
            size = 13.dp,
            tint = ConductorChromeTokens.textDim,
            contentDescription = "Inspector settings",
        )
    }

    @Composable
    private fun closeIcon() {
        Icon(ConductorIcons.close, size = 11.dp, tint = ConductorChromeTokens.textDim)
    }

    @Composable
    private fun durationText(durationMs: Long) {
        Text(
            text = if (durationMs % 1000L == 0L) "${durationMs / 1000}s" else "%.1fs".format(durationMs / 1000.0),
            fontSize = 12.sp,
        )
    }
}
