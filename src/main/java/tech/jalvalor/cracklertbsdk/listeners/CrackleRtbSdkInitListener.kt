/*
 * Gets the result of the SDK's init call on the main thread.
 */
package tech.jalvalor.cracklertbsdk.listeners

interface CrackleRtbSdkInitListener {
    fun onInitSuccess()
    fun onInitFailed()
}
