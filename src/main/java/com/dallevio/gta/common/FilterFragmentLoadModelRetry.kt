package com.dallevio.gta.common

// Retries loading the models once the connection is back.
internal class FilterFragmentLoadModelRetry(
        private val fail: FilterFragmentLoadModelFail
) : () -> Unit {
    /**
     * Goes back through the failing handler to reach the same fragment.
     */
    override fun invoke() {
        fail.fragment.loadModel()
    }
}
