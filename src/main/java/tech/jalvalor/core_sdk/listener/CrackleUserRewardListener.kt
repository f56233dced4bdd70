/*
 * A one-method callback, usable as a lambda, handed each earned reward.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.cracklertbsdk.data.CrackleReward

fun interface CrackleUserRewardListener {
    fun onUserRewarded(reward: CrackleReward)
}
