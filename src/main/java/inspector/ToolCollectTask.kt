package inspector

class ToolCollectTask(private val controller: InspectorController, private val client: InspectorClient) {
    /**
     * Captures the iOS hierarchy through this client.
     */
    suspend fun runToolCollect() { controller.hierarchyCaptor.captureHierarchy(client) }
}
