/*
 * The two platforms a device can be: Android or iOS.
 */
package ge.devtool.app.model

enum class DevicePlatform { ANDROID, IOS }
