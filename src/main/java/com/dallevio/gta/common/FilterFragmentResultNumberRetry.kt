package com.dallevio.gta.common

// Requests the result count again once the connection is back.
internal class FilterFragmentResultNumberRetry(
        private val always: FilterFragmentResultNumberAlways
) : () -> Unit {
    /**
     * Re-runs the count request on the fragment this handler belongs to.
     */
    override fun invoke() {
        always.fragment.requestFilterResultNumber()
    }

}
