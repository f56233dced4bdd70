/*
 * An immutable value holding cpm, cur, width and height, with data-class equality and copy.
 */
package tech.jalvalor.cracklertbsdk.data

data class AdData(
    val cpm: Double,
    val cur: String,
    val width: Int,
    val height: Int,
)
