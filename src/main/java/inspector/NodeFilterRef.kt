/*
 * Counts a reachability value as a match only when the driver deems it unreachable.
 */
package inspector

class NodeFilterRef(
    private val driver: IosDriverMode
) {
    fun matchesNode(reachability: InspectorClient.Reachability): Boolean {
        return driver.isUnreachable(reachability)
    }
}
