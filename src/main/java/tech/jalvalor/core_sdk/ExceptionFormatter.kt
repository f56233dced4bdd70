package tech.jalvalor.core_sdk

object ExceptionFormatter {
    /** The first [lines] lines of the throwable's stack trace, its message line first. */
    fun format(th: Throwable, lines: Int): List<String> =
        th.stackTraceToString().lineSequence().take(lines).toList()
}
