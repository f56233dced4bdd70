package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.s5.S5Ssp

object SspRegistry {
    /** The SSPs this build holds, by id. */
    val ssps: Map<String, SSP> = mapOf("12" to S5Ssp())
}
