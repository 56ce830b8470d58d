/*
 * Builds a multipart create or update request for a post from the given texts and from state read
 * straight off AddAdsInfoFragment: the picked type, options, images, brand, lineup, currency flags
 * and the post id. That state must be set before execute runs. Title and description are always
 * sent, while empty optional fields become null parts, which Retrofit leaves out. Only local image
 * paths are uploaded. The call runs synchronously, and a failed reply becomes a RuntimeException.
 */
package com.dallevio.gta.ui.ads

import android.text.TextUtils
import com.dallevio.gta.App
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.post_ads.PostCreate
import com.google.gson.Gson
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uz.mold.job.ShortJob

class CreatePostJob(
    private val postTitle: String,
    private val postDesc: String,
    private val postWarranty: String,
    private val postDelivery: String,
    private val postMilleage: String,
    private val postPrice: String,
    private val categoryId: String
) : ShortJob<PostCreate> {
    override fun execute(): PostCreate? {
        // A type part is sent only once CategoryOptionCommand has set postType; it carries that
        // type's slug, or an empty value when the slug is null.
        val type = if (AddAdsInfoFragment.postType == null)
            null
        else
            RequestBody.create(MediaType.parse("multipart/form-data"), AddAdsInfoFragment.postType?.slug ?: "")
        // Title and description are sent even when empty, unlike the optional texts below.
        val title = RequestBody.create(MediaType.parse("multipart/form-data"), postTitle)
        val desc = RequestBody.create(MediaType.parse("multipart/form-data"), postDesc)
        // Warranty, delivery, mileage and price each become null when empty, so that field is
        // dropped from the request.
        val warranty = if (TextUtils.isEmpty(postWarranty))
            null
        else
            RequestBody.create(MediaType.parse("multipart/form-data"), postWarranty)
        val delivery = if (TextUtils.isEmpty(postDelivery))
            null
        else
            RequestBody.create(MediaType.parse("multipart/form-data"), postDelivery)
        val milleage = if (TextUtils.isEmpty(postMilleage))
            null
        else
            RequestBody.create(MediaType.parse("multipart/form-data"), postMilleage)
        val price = if (TextUtils.isEmpty(postPrice))
            null
        else
            RequestBody.create(MediaType.parse("multipart/form-data"), postPrice)
        // Currency is always sent: basecurrency true gives "uzs", false gives "usd".
        val currency = RequestBody.create(MediaType.parse("multipart/form-data"), if (AddAdsInfoFragment.basecurrency) "uzs" else "usd")
        // The default-price flag goes out as "1" only when set; when clear the part is omitted
        // rather than sent as 0.
        val isDefaultPrice = if (AddAdsInfoFragment.defaultPrice)
            RequestBody.create(MediaType.parse("multipart/form-data"), "1")
        else
            null
        // Keys starting with "c" carry the option group before "_", which goes into the form field name
        val checkListOption = if (AddAdsInfoFragment.postOption.isEmpty())
            null
        else
            AddAdsInfoFragment.postOption.keys.mapNotNull {
                // Example: key "c3_7" loses its "c" to give "3_7", splits into ["3", "7"] and
                // becomes the field "options[3][id]" with that option's id. An empty map gives
                // null, while a map with no "c" keys gives an empty list.
                if (it.startsWith("c")) {
                    val k = it.replace("c", "").split("_")
                    println(AddAdsInfoFragment.postOption[it]!!.id)
                    MultipartBody.Part.createFormData("options[${k[0]}][id]", AddAdsInfoFragment.postOption[it]!!.id)
                } else
                    null
            }
        println("--")
        val singleOption = if (AddAdsInfoFragment.postOption.isEmpty())
            null
        else
            AddAdsInfoFragment.postOption.keys.mapNotNull {
                // Each key starting with "s" adds its own "options[][id]" part, so several single
                // options repeat the same field name.
                if (it.startsWith("s")) {
                    println(AddAdsInfoFragment.postOption[it]!!.id)
                    MultipartBody.Part.createFormData("options[][id]", AddAdsInfoFragment.postOption[it]!!.id)
                } else
                    null
            }

        // A null or empty main image sends no part, and a value starting with "http" is not
        // uploaded either; only a local path is read from disk and sent as a file named img.jpeg.
        val mainImage = if (TextUtils.isEmpty(AddAdsInfoFragment.mainImage))
            null
        else {
            if (!AddAdsInfoFragment.mainImage!!.startsWith("http"))
                MultipartBody.Part.createFormData(
                    "mainImage",
                    "img.jpeg",
                    RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        File(AddAdsInfoFragment.mainImage)
                    )
                )
            else null
        }

        // Other images follow the same rule: empty and "http" entries are dropped, and each local
        // path becomes one "images[]" file part.
        val images = AddAdsInfoFragment.otherImage.mapNotNull {
            if (TextUtils.isEmpty(it) || it.startsWith("http"))
                null
            else
                MultipartBody.Part.createFormData("images[]", "img.jpeg", RequestBody.create(MediaType.parse("multipart/form-data"), File(it)))
        }

        // A null or empty edtPostId creates a new post; otherwise the same parts go to postUpdate
        // with that id. execute() blocks on the network, so this job has to run off the main
        // thread.
        val response = if (TextUtils.isEmpty(AddAdsInfoFragment.edtPostId)) {
            App.api.postCreate(
                category = categoryId,
                brand = AddAdsInfoFragment.postBrand?.id,
                lineup = AddAdsInfoFragment.postLineup?.id,
                productType = type,
                productName = title,
                productDesc = desc,
                productMilleage = milleage,
                productPrice = price,
                productCurrency = currency,
                productDefPrice = isDefaultPrice,
                checkListOptions = checkListOption,
                singleOptions = singleOption,
                mainImage = mainImage,
                otherImages = images,
                productWarranty = warranty,
                productDelivery = delivery
            ).execute()

        } else
            App.api.postUpdate(
                id = AddAdsInfoFragment.edtPostId!!,
                category = categoryId,
                brand = AddAdsInfoFragment.postBrand?.id,
                lineup = AddAdsInfoFragment.postLineup?.id,
                productType = type,
                productName = title,
                productDesc = desc,
                productMilleage = milleage,
                productPrice = price,
                productCurrency = currency,
                productDefPrice = isDefaultPrice,
                checkListOptions = checkListOption,
                singleOptions = singleOption,
                mainImage = mainImage,
                otherImages = images,
                productWarranty = warranty,
                productDelivery = delivery
            ).execute()

        // A non-2xx reply throws with the message parsed from the error body as Register, or
        // with the status when the body has none.
        if (!response.isSuccessful)
            throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message
                ?: "HTTP ${response.code()} ${response.message()}")
        // On success the parsed PostCreate body is returned to the job's caller.
        return response.body()
    }
}
