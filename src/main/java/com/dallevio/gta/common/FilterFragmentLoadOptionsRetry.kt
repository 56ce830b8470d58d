package com.dallevio.gta.common

// Retries loading the options once the connection is back.
internal class FilterFragmentLoadOptionsRetry(
        private val fail: FilterFragmentLoadOptionsFail
) : () -> Unit {
    /**
     * Goes back through the failing handler to reach the same fragment.
     */
    override fun invoke() {
        fail.fragment.loadOptions()
    }
}
