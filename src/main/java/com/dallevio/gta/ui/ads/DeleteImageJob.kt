/*
 * Asks the API to delete one image of a post, sending the post id and image id as multipart text
 * parts and blocking on the call.
 */
package com.dallevio.gta.ui.ads

import com.dallevio.gta.App
import com.dallevio.gta.bean.intro.Register
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import uz.mold.job.ShortJob

class DeleteImageJob(private val id: String, private val imageId: String): ShortJob<Void> {
    override fun execute(): Void? {
        val id = RequestBody.create(MediaType.parse("multipart/form-data"), this.id)
        val imageId = RequestBody.create(MediaType.parse("multipart/form-data"), this.imageId)
        val response = App.api.postDeleteImage(id, imageId).execute()
        // A failed reply throws with the message parsed from the error body as Register.
        if (!response.isSuccessful)
            throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
        return response.body()
    }

}
