package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Orders formats by the place of their size id in [order]; the others follow in their own order.
 */
class AdFormatComparator(private val order: List<String>) : Comparator<AdFormat> {
    private fun rank(format: AdFormat) = order.indexOf(format.sizeId).let { if (it == -1) Int.MAX_VALUE else it }

    override fun compare(a: AdFormat, b: AdFormat): Int = rank(a).compareTo(rank(b))
}
