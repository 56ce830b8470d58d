package com.dallevio.gta.common

// Retries loading the brands once the connection is back.
internal class FilterFragmentLoadBrandRetry(
        private val fail: FilterFragmentLoadBrandFail
) : () -> Unit {
    /**
     * Goes back through the failing handler to reach the same fragment.
     */
    override fun invoke() {
        fail.fragment.loadBrand()
    }
}
