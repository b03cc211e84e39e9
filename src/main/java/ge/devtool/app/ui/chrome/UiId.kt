package ge.devtool.app.ui.chrome

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Tags a node with a stable id that UI tests and tooling find it by (a Compose test tag). */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/** [uiId] for a caller that holds the modifier as a value. */
@JvmName("uiIdOf")
fun uiId(modifier: Modifier, id: String): Modifier = modifier.uiId(id)
