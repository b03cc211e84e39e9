/*
 * Unchecked exception for inspector failures that carries only a message string.
 */
package inspector

class InspectorException(message: String) : RuntimeException(message)
