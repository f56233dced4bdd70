package tech.jalvalor.cracklertbsdk.bidmanager.network

/**
 * Turns a response body into plain text; without one the body is read as it is.
 */
fun interface Decrypter {
    fun decrypt(body: String): String
}
