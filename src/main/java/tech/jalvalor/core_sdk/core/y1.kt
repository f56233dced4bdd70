package tech.jalvalor.core_sdk.core

/**
 * The adapters' reporting entry.
 */
@Suppress("ClassName")
object y1 {
    /** The mediation in use ("2" under the mediation host's adapters); sent with every report. */
    @Volatile
    var b: String = ""

    fun a(message: String, tag: String) = ErrorLogger.log(message, tag)
}
