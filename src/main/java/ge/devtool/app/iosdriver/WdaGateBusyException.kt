package ge.devtool.app.iosdriver

/** The device's request gate is held by another request; the caller skips this round. */
class WdaGateBusyException(message: String) : RuntimeException(message)
