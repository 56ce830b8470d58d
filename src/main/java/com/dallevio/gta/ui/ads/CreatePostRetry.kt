/*
 * Retry action that reruns createPost on the fail handler's fragment.
 */
package com.dallevio.gta.ui.ads

class CreatePostRetry(private val handler: CreatePostFailHandler): () -> Unit {
    override fun invoke() {
        handler.fragment.createPost()
    }
}
