package inspector

class ToolCollectTask(private val controller: InspectorController, private val client: InspectorClient) {
    /**
     * Captures the Android hierarchy through this client.
     */
    suspend fun runToolCollect() { controller.androidCapture.captureHierarchy(client) }
}
