/*
 * Carries a screenshot's raw bytes together with its pixel width and height.
 */
package inspector

data class WdaScreenshot(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
)
