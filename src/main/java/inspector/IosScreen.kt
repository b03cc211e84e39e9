/*
 * Holds a screen's width and height, plus a device name that may be null.
 */
package inspector

data class IosScreen(val width: Int, val height: Int, val deviceName: String?)
