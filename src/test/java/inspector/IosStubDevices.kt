package inspector

import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO

/** Device folders for the iOS stand-ins (`stubs/devices/<udid>`), made and removed by the iOS tests. */
object IosStubDevices {
    /**
     * The same root as AndroidStubDevices, under the working directory.
     */
    private val root = File("stubs/devices")
    private val made = mutableListOf<String>()

    const val TREE = """{"elementType":2,"label":"Demo","frame":{"X":0,"Y":0,"Width":130,"Height":260},"children":[
        {"elementType":9,"identifier":"login","label":"Log in","frame":{"X":10,"Y":20,"Width":50,"Height":20}},
        {"elementType":48,"label":"Welcome","frame":{"X":10,"Y":50,"Width":100,"Height":20}}]}"""

    /** A device of [kind] (an Android one has no `device.json`) with a 130x260 pt screen at scale 3 (a 390x780 screenshot) showing [TREE]. */
    fun create(udid: String, kind: String = "simulator", state: String = "Booted", vararg files: Pair<String, String>): File {
        val dir = File(root, udid).apply { deleteRecursively(); mkdirs() }
        made += udid
        // 130x260 at scale 3 matches the 390x780 screen.png.
        if (kind != "android") File(dir, "device.json").writeText(
            """{"name":"iPhone Test","kind":"$kind","state":"$state","screen":{"width":130,"height":260,"scale":3}}""")
        ImageIO.write(BufferedImage(390, 780, BufferedImage.TYPE_INT_RGB), "png", File(dir, "screen.png"))
        File(dir, "hierarchy.json").writeText(TREE)
        // Written last, so they replace the defaults above.
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        return dir
    }

    fun removeAll() {
        made.forEach { udid ->
            val dir = File(root, udid)
            File(dir, "sdk.pid").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
                ?.let { ProcessHandle.of(it).ifPresent(ProcessHandle::destroy) }
            dir.deleteRecursively()
        }
        made.clear()
    }

    /**
     * Binding port 0 lets the system pick a port; the socket closes before return.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Waits up to [ms] for [condition]. */
    fun await(ms: Long = 15_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Polls every 50 ms.
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
        }
        // One last check, so a condition met at the deadline still counts.
        return condition()
    }
}
