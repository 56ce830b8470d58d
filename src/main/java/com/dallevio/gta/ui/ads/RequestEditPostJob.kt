/*
 * Loads what the edit form needs for one existing post and returns it as a positional list.
 * Blocking requests run in order, since each needs ids resolved by the one before: the post, the
 * category tree, brands for the resolved category, models for the matched brand and options for
 * that category. The post's stored ids are matched to those lookup objects along the way. Any
 * unsuccessful response stops the job with a RuntimeException.
 */
package com.dallevio.gta.ui.ads

import android.text.TextUtils
import com.dallevio.gta.App
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.CategoryDataType
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.post_ads.PostBrand
import com.dallevio.gta.bean.post_ads.PostBrandList
import com.dallevio.gta.bean.post_ads.PostEdit
import com.dallevio.gta.bean.post_ads.PostLineup
import com.dallevio.gta.bean.post_ads.PostLineupList
import com.dallevio.gta.bean.post_ads.PostOption
import com.dallevio.gta.bean.post_ads.PostOptionItem
import com.google.gson.Gson
import java.io.IOException
import retrofit2.Response
import uz.mold.job.ShortJob

internal object RequestEditPostJob : ShortJob<ArrayList<Any?>> {
    @Throws(IOException::class)
    override fun execute(): ArrayList<Any?> {
        // AddAdsInfoFragment.edtPostId must be set before the job runs, or the !! throws before
        // any request is made.
        val response = App.api.postShow(
            id = AddAdsInfoFragment.edtPostId!!
        ).execute()
        // A non-successful response becomes a RuntimeException carrying the message field of the
        // error body read as Register; every request below follows the same rule.
        if (!response.isSuccessful) {
            throw RuntimeException(
                Gson().fromJson(
                    response.errorBody()?.string(),
                    Register::class.java
                ).message
            )
        }
        val editPost = response.body() as PostEdit
        val edit = editPost.data
        val isUzs = edit.currency!!.toLowerCase() == "uzs"
        var mainImage = ""
        // An empty or null main image stays "", meaning none; otherwise the prefix makes the path
        // start with "http", which DeleteImageClickListener uses to tell server images from local
        // picks.
        if (!TextUtils.isEmpty(edit.mainImage)) {
            mainImage = "http://photos.example" + edit.mainImage
        }
        val images: MutableList<String> = ArrayList()
        if (edit.otherImages != null) {
            for (image in edit.otherImages!!) {
                images.add("http://photos.example" + image.img)
            }
        }
        val categoryResponse = App.api.category().execute()
        if (!categoryResponse.isSuccessful) {
            throw RuntimeException(
                Gson().fromJson(
                    categoryResponse.errorBody()?.string(),
                    Register::class.java
                ).message
            )
        }
        val categoryData = categoryResponse.body() as CategoryData
        // The post's category id may belong to a top-level category or to one of its subcategories
        var selectedCategory: CategoryDataList? = null
        // A top-level category matches if its own id or any subcategory id equals category_id; the
        // first match wins. Without one the deeper levels are searched below; with none there
        // either, the !! below throws.
        for (category in categoryData.data!!) {
            // Example: for category_id "12", a top-level category with id "3" and a subcategory
            // "12" matches although its own id differs.
            var matches = category.id == edit.category_id
            if (!matches) {
                if (category.subCats != null && category.subCats!!.size > 0) {
                    for (subCategory in category.subCats!!) {
                        if (subCategory.id == edit.category_id) {
                            matches = true
                            break
                        }
                    }
                }
            }
            if (matches) {
                selectedCategory = category
                break
            }
        }
        var selectedSubCategory: CategoryDataSubCategory? = null
        // A post on a deeper level is looked for level by level, as the sub-category picker asks
        // category(id) for a level's children.
        if (selectedCategory == null) for (category in categoryData.data!!) {
            selectedSubCategory = findDeeper(category.subCats, edit.category_id)
            if (selectedSubCategory != null) {
                selectedCategory = category
                break
            }
        }
        // A direct child with the post's category_id is taken when present; when the category
        // itself matched none is, and selectedSubCategory stays null.
        if (selectedCategory!!.subCats != null && selectedCategory.subCats!!.isNotEmpty()) {
            for (subCategory in selectedCategory.subCats!!) {
                if (subCategory.id == edit.category_id) {
                    selectedSubCategory = subCategory
                    break
                }
            }
        }
        var selectedType: CategoryDataType? = null
        // The type is matched by slug, ignoring case; with no types or no matching slug,
        // selectedType stays null.
        if (selectedCategory.types != null && selectedCategory.types!!.isNotEmpty()) {
            for (c in selectedCategory.types!!) {
                if (c.slug!!.toLowerCase() == edit.type!!.toLowerCase()) {
                    selectedType = c
                    break
                }
            }
        }
        // The subcategory id when one was resolved, else the top-level id; the options request
        // uses the same choice.
        val id = selectedSubCategory?.id ?: selectedCategory.id
        val brandResponse = App.api.postBrand(category_id = id).execute()
        if (!brandResponse.isSuccessful) {
            throw RuntimeException(
                Gson().fromJson(
                    brandResponse.errorBody()?.string(),
                    Register::class.java
                ).message
            )
        }
        val brandObj = brandResponse.body() as PostBrand
        var brand: PostBrandList? = null
        // No brand with the post's brand_id leaves brand null, which skips the model request.
        for (brandData in brandObj.data!!) {
            if (brandData.id == edit.brand_id) {
                brand = brandData
                break
            }
        }
        var lineupResponse: Response<PostLineup>? = null
        if (brand != null) {
            lineupResponse = App.api.postModels(brand_id = brand.id).execute()
        }
        // lineupResponse is null only when no brand matched; lineupData then stays null and no
        // error is raised.
        if (lineupResponse != null && !lineupResponse.isSuccessful) {
            throw RuntimeException(
                Gson().fromJson(
                    lineupResponse.errorBody()?.string(),
                    Register::class.java
                ).message
            )
        }
        val lineupObj = lineupResponse?.body()
        var lineupData: PostLineupList? = null
        if (lineupObj?.data != null) {
            for (data in lineupObj.data!!) {
                if (data.id == edit.lineup_id) {
                    lineupData = data
                    break
                }
            }
        }
        val optionResponse = App.api.postOptions(category_id = selectedSubCategory?.id ?: selectedCategory.id).execute()
        if (!optionResponse.isSuccessful) {
            throw RuntimeException(
                Gson().fromJson(
                    optionResponse.errorBody()?.string(),
                    Register::class.java
                ).message
            )
        }
        // Select groups are keyed "s"+group_id, so of several chosen options in one group only the
        // last is kept; checkbox options get a key each, "c"+group_id+"_"+option id. Example:
        // checkbox group 5 with options 8 and 9 chosen gives "c5_8" and "c5_9". Other types are
        // skipped.
        val optionMap: MutableMap<String, PostOptionItem> = HashMap()
        val postOptionData = optionResponse.body() as PostOption
        for (data in postOptionData.data!!) {
            if (data.type == "select") {
                for (optionItem in data.options!!) {
                    if (edit.options?.contains(optionItem.id) == true) {
                        optionMap["s" + data.group_id] = optionItem
                    }
                }
            } else if (data.type == "checkbox") {
                for (optionItem in data.options!!) {
                    if (edit.options?.contains(optionItem.id) == true) {
                        optionMap["c" + data.group_id + "_" + optionItem.id] = optionItem
                    }
                }
            }
        }
        // The result is positional: twelve entries in this fixed order, so reordering changes what
        // each index holds.
        val result = ArrayList<Any?>(10)
        // Index 2 holds the subcategory and index 10 the top-level category, so a post filed
        // directly under a top-level category has null at 2.
        result.add(AddAdsInfoFragment.edtPostId)
        result.add(editPost)
        result.add(selectedSubCategory)
        result.add(brand)
        result.add(lineupData)
        result.add(selectedType)
        result.add(optionMap)
        result.add(isUzs)
        result.add(mainImage)
        result.add(images)
        result.add(selectedCategory)
        result.add(brandObj)
        return result
    }

    /** The sub-category [id] among the children of [subCats] that have any, at any depth. */
    private fun findDeeper(subCats: List<CategoryDataSubCategory>?, id: String?): CategoryDataSubCategory? {
        // Depth first: only children flagged hasChild are fetched, each level's children are
        // checked before recursing, and the first match ends the search.
        for (parent in subCats.orEmpty().filter { it.hasChild }) {
            val response = App.api.category(announceId = parent.id).execute()
            if (!response.isSuccessful) {
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
            // The response data must hold at least one element; its first is taken as the level.
            val level = response.body()!!.data!![0]
            // Each fetched level is cached under its id, even when the search goes on without a
            // match.
            AddAdsCategoryFragment.data[level.id] = level
            (level.subCats?.firstOrNull { it.id == id } ?: findDeeper(level.subCats, id))?.let { return it }
        }
        return null
    }
}
