/*
 * Builds and removes per-serial device folders under stubs/devices, which the adb commands run by
 * the tests read and write. create fills a folder with a screenshot, the XML hierarchy, a focus
 * line, the SDK tree, the device token and a free SDK port, and then writes any files the test
 * passes in. launch starts an app through adb and waits until its SDK port opens. removeAll
 * force-stops the app and deletes every folder made since the last call.
 */
package inspector

import ge.devtool.app.util.ProcessRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Android device folders for the adb stand-in (`stubs/devices/<serial>`), made and removed by the Android tests. */
object AndroidStubDevices {
    private val root = File("stubs/devices")
    /**
     * Holds the serials made since the last removeAll. A serial made twice is listed twice.
     */
    private val made = mutableListOf<String>()

    /**
     * The attribute run shared by every node of XML, put into each node element.
     */
    private const val FLAGS = """checkable="false" checked="false" enabled="true" focusable="true" scrollable="false" password="false" selected="false""""
    /**
     * Five nodes: a full-screen app frame holding a Log in button and a ComposeView with a focused
     * Email field, then a systemui frame across the top 80 pixels.
     */
    const val XML = """<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation="0">
<node index="0" text="" resource-id="" class="android.widget.FrameLayout" package="com.example.app" content-desc="" clickable="false" focused="false" $FLAGS bounds="[0,0][1080,2400]">
<node index="0" text="Log in" resource-id="com.example.app:id/login" class="android.widget.Button" package="com.example.app" content-desc="" clickable="true" focused="false" $FLAGS bounds="[100,200][500,300]" />
<node index="1" text="" resource-id="" class="androidx.compose.ui.platform.ComposeView" package="com.example.app" content-desc="" clickable="false" focused="false" $FLAGS bounds="[0,400][1080,2400]">
<node index="0" text="" resource-id="email" class="android.widget.EditText" package="com.example.app" content-desc="Email" clickable="true" focused="true" $FLAGS bounds="[100,500][900,600]" />
</node></node>
<node index="1" text="" resource-id="" class="android.widget.FrameLayout" package="com.android.systemui" content-desc="" clickable="false" focused="false" $FLAGS bounds="[0,0][1080,80]" />
</hierarchy>"""

    /** The app's element tree as its in-app SDK answers it (device pixels): the app, a button and an off-screen text. */
    const val TREE = """{"elementType":2,"bundleId":"com.example.app","label":"Demo","frame":{"X":0,"Y":0,"Width":1080,"Height":2400},
        "children":[{"elementType":9,"identifier":"login","label":"Log in","frame":{"X":100,"Y":200,"Width":400,"Height":100}},
        {"elementType":48,"label":"Below","frame":{"X":0,"Y":3000,"Width":100,"Height":50}}]}"""

    /**
     * One focus line of window state, naming com.example.app's MainActivity.
     */
    const val FOCUS = "  mCurrentFocus=Window{1f2e3d u0 com.example.app/com.example.app.MainActivity}\n"

    /** A phone showing [XML], focused on com.example.app, whose SDK (not started) would listen on a free port. */
    fun create(serial: String, vararg files: Pair<String, String>): File {
        // The folder is wiped first, so a serial used again starts clean.
        val dir = File(root, serial).apply { deleteRecursively(); mkdirs() }
        made += serial
        // A blank 108x240 image, one tenth of the 1080x2400 screen that XML describes.
        ImageIO.write(BufferedImage(108, 240, BufferedImage.TYPE_INT_RGB), "png", File(dir, "screen.png"))
        File(dir, "window_dump.xml").writeText(XML)
        File(dir, "dumpsys_window.txt").writeText(FOCUS)
        File(dir, "hierarchy.json").writeText(TREE)
        // Holds the token that DeviceTokens gives for this serial.
        File(dir, "token").writeText(DeviceTokens.tokenFor(serial))
        // The port is free when it is chosen, and the SDK listens on it once the app is launched.
        File(dir, "sdk_port").writeText(IosStubDevices.freePort().toString())
        // Extra files are written last, so they replace any default file with the same name.
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        return dir
    }

    /** Starts [pkg] (and its SDK) the way the inspector restarts it. */
    fun launch(serial: String, pkg: String = "com.example.app") {
        ProcessRunner.runBlocking(listOf("adb", "-s", serial, "shell", "monkey", "-p", pkg, "1"))
        // Reads back the port that create wrote, then polls until something listens on it at
        // 127.0.0.1.
        val port = File(root, "$serial/sdk_port").readText().trim().toInt()
        IosStubDevices.await { DefaultSdkDiscovery("").isPortOpen(port, "127.0.0.1") }
    }

    fun removeAll() {
        made.forEach { serial ->
            ProcessRunner.runBlocking(listOf("adb", "-s", serial, "shell", "am", "force-stop", "com.example.app"))
            File(root, serial).deleteRecursively()
        }
        made.clear()
    }
}
