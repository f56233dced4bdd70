package tech.jalvalor.core_sdk.core

/**
 * Options for an SSP's init; the SDK sets none yet.
 */
class SspInitConfig
