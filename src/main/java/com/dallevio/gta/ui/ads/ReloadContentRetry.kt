/*
 * Retry action that reruns reloadContent on the fail handler's fragment.
 */
package com.dallevio.gta.ui.ads

class ReloadContentRetry(private val handler: ReloadContentFailHandler): () -> Unit {
    override fun invoke() {
        handler.fragment.reloadContent()
    }
}
