/*
 * Pairs a captured XML string with a nullable error message.
 */
package inspector

data class DumpResult(val xml: String, val error: String?)
