/*
 * An immutable value pairing an integer amount with a text label.
 */
package tech.jalvalor.cracklertbsdk.data

data class CrackleReward(
    val amount: Int,
    val label: String,
)
