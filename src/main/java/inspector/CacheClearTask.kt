/*
 * Clears the HierarchyToolCompiler cache each time it is launched.
 */
package inspector

class CacheClearTask {
    suspend fun launch(scope: kotlinx.coroutines.CoroutineScope) { HierarchyToolCompiler.clearCache() }
}
