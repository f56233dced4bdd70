package tech.jalvalor.cracklertbsdk.bidmanager.network

/**
 * Turns a request body into what is sent; without one the body goes as it is.
 */
fun interface Encrypter {
    fun encrypt(body: String): String
}
