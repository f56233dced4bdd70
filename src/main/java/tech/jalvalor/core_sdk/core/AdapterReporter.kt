package tech.jalvalor.core_sdk.core

/**
 * The adapters' reporting entry.
 */
object AdapterReporter {
    /** The mediation in use ("2" under the mediation host's adapters); sent with every report. */
    @Volatile
    var mediation: String = ""

    fun report(message: String, tag: String) = ErrorLogger.log(message, tag)
}
