/*
 * Holds a request outcome as data, an error message or a loading flag, each defaulting to null or
 * false.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.network

/*–––––––────────────────────────────────────────────────────────────────–––––––*\
 ┃  MODELS
\*–––––––────────────────────────────────────────────────────────────────–––––––*/

data class DataState<out T>(
    val data: T? = null,
    val error: String? = null,
    val loading: Boolean = false,
) {
    /**
     * Each factory sets just one field and leaves the others at their defaults.
     */
    companion object {
        fun <T> success(value: T) = DataState(data = value)
        fun <T> error(message: String) = DataState<T>(error = message)
        fun <T> loading() = DataState<T>(loading = true)
    }
}
