/*
 * Runs the form for creating or editing an advert. The form's state (sub category, brand, lineup,
 * type, options, currency flag, price flag, images) lives in companion fields, so it outlives any
 * one instance and its view. newInstance resets that state. onActivityCreated wires the header and
 * calls requestEditPost, which either renders at once or first loads the edited post and copies it
 * into the companion. reloadContent rebuilds visibility and pickers from the state; its background
 * jobs fetch the brand list and preselect lineup options, then call it again or refresh the option
 * badge. onStart refills text fields and photos, createPost checks the form and submits it, and
 * onActivityResult saves a picked gallery image as a cache file.
 */
package com.dallevio.gta.ui.ads

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.Util
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.CategoryDataType
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.post_ads.PostBrand
import com.dallevio.gta.bean.post_ads.PostBrandList
import com.dallevio.gta.bean.post_ads.PostCreate
import com.dallevio.gta.bean.post_ads.PostEdit
import com.dallevio.gta.bean.post_ads.PostLineupList
import com.dallevio.gta.bean.post_ads.PostOption
import com.dallevio.gta.bean.post_ads.PostOptionItem
import com.dallevio.gta.common.AmountTextWatcher
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.MyPostFragment
import com.dallevio.gta.ui.NotificationFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

/**
 * Nearly every reloadContent, createPost and onStartReload decision reads the companion fields, so
 * state set by one instance is seen by the next until newInstance clears it.
 */
class AddAdsInfoFragment : MoldFragment() {

    /**
     * Every job this fragment starts goes through this one JobMate, so onDestroyView can stop
     * listening to all of them with a single call.
     */
    private val jobMate = JobMate()

    companion object {

        // Request code that onActivityResult matches; any other code goes to the superclass.
        const val OPEN_GALLERY = 1

        // Null or empty means a new advert, and anything else means an edit. It picks the header
        // text and decides whether requestEditPost loads the post first. newInstance's default is
        // "".
        var edtPostId: String? = null

        // Non-null once the edited post has been loaded, so later requestEditPost calls skip the
        // fetch. onStartReload(true) reads the translated texts, mileage and price from it.
        var postEdit: PostEdit? = null

        var postSubCat: CategoryDataSubCategory? = null

        // reloadContent clears this when the brand list turns out empty, so createPost then does
        // not ask for a model.
        var postBrand: PostBrandList? = null

        // Once a brand is chosen, createPost requires this. Its id selects the lineup options to
        // preselect and is passed to the options picker, with "" when unset.
        var postLineup: PostLineupList? = null

        // If the category has exactly one type and none is chosen, reloadContent stores that
        // single type here.
        var postType: CategoryDataType? = null

        // True shows the cv_uzs card and false shows cv_ye, so exactly one of the two is visible.
        // Tapping the visible card flips the flag, which makes the pair work as a toggle.
        var basecurrency = true

        // newInstance does not reset this flag, so a new form starts with the previous form's
        // choice. When true, the price row is hidden.
        var defaultPrice = false

        // Concurrent: the lineup preselect fills it on a worker thread while the form reads it.
        var postOption: MutableMap<String, PostOptionItem> = ConcurrentHashMap()

        // Holds an http URL or a local file path, and "" when there is no main photo. reloadImages
        // picks the loader by that prefix.
        var mainImage: String? = null

        // A set, so adding the same path twice keeps one copy. reloadImages shows the entries in
        // sorted order.
        val otherImage = HashSet<String>()

        // onActivityResult reads this to decide whether the next picked image replaces mainImage
        // or is added to otherImage.
        var callImageMain = true

        // Brand list for the current sub category, or for the category when none is chosen. Null
        // means it still has to be fetched.
        var categoryPostBrand: PostBrand? = null

        // Clears the shared form state, including AddAdsOptionsFragment's two option fields,
        // before building the instance. postOption and otherImage are cleared in place, not
        // replaced. mainImage becomes "" rather than null. defaultPrice and callImageMain keep
        // their values.
        fun newInstance(category: CategoryDataList?, postId: String? = ""): AddAdsInfoFragment {
            AddAdsOptionsFragment.postOption = null
            AddAdsOptionsFragment.postLineupOption = null
            edtPostId = postId
            categoryPostBrand = null
            postEdit = null
            postSubCat = null
            postBrand = null
            postLineup = null
            postType = null
            postOption.clear()
            basecurrency = true
            mainImage = ""
            otherImage.clear()
            return AddAdsInfoFragment().apply {
                this.category = category
            }
        }
    }

    /**
     * Set by newInstance. requestEditPost replaces it with the edited post's category after that
     * post loads.
     */
    internal var category: CategoryDataList? = null

    // The lineup whose preselect has started, so the several reloadContent calls for one lineup
    // start one preselect. A failed one starts again on the next call.
    private var preselectLineup: PostLineupList? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_ads_info, container, false)
    }

    /**
     * Listeners are attached before requestEditPost runs, so the header works while the edited
     * post is still loading.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<View>(R.id.iv_menu)?.setOnClickListener { MainActivity.openDrawer(activity!!) }
        view?.findViewById<View>(R.id.iv_notification)?.apply {
            setOnClickListener {
                if (Api.isAuth) {
                    MainActivity.addContent(activity!!, NotificationFragment.newInstance())
                } else {
                    showAuthDialog()
                }
            }
        }
        view?.findViewById<TextView>(R.id.tv_category_name)?.apply {
            text = category?.name
        }
        view?.findViewById<TextView>(R.id.tv_post_ads)?.apply {
            text = getString(if (TextUtils.isEmpty(edtPostId)) R.string.add_advert else R.string.edit_advert)
        }
        // createPost removes spaces from the mileage and price texts before sending them, so the
        // value that reaches the job holds digits only.
        view?.findViewById<EditText>(R.id.et_post_milleage)?.apply {
            addTextChangedListener(AmountTextWatcher(view?.findViewById<EditText>(R.id.et_post_milleage)))
        }
        view?.findViewById<EditText>(R.id.et_post_price)?.apply {
            addTextChangedListener(AmountTextWatcher(view?.findViewById<EditText>(R.id.et_post_price)))
        }

        requestEditPost()
    }

    /**
     * There are two paths. A new advert (edtPostId "") or an already loaded edit goes straight to
     * reloadContent. Otherwise RequestEditPostJob runs behind a modal dialog, its results are
     * copied into the companion, and the fields are filled. For example, newInstance(cat, "42")
     * with postEdit null takes the fetch path, and any later call with postEdit set renders
     * directly.
     */
    internal fun requestEditPost() {
        if (TextUtils.isEmpty(edtPostId) || postEdit != null) {
            reloadContent()
        } else {
            val pd = ProgressDialog(activity)
            pd.setMessage(getString(R.string.please_wait))
            pd.show()
            // The dialog is closed either in onDone or by EditPostFailListener, which receives it.
            pd.setCancelable(false)
            jobMate.execute(RequestEditPostJob).done(object : Promise.OnDone<ArrayList<Any?>> {
                override fun onDone(result: ArrayList<Any?>) {
                    pd.dismiss()
                    // The indices must match the order in which RequestEditPostJob fills its result list:
                    // 0 post id, 1 edit data, 2 sub category, 3 brand, 4 lineup, 5 type, 6
                    // options, 7 currency flag, 8 main image, 9 other images, 10 category, 11
                    // brand list.
                    edtPostId = result[0] as String
                    postEdit = result[1] as PostEdit
                    postSubCat = result[2] as CategoryDataSubCategory?
                    postBrand = result[3] as PostBrandList?
                    postLineup = result[4] as PostLineupList?
                    postType = result[5] as CategoryDataType?
                    postOption = ConcurrentHashMap(result[6] as HashMap<String, PostOptionItem>)
                    basecurrency = result[7] as Boolean
                    mainImage = result[8] as String
                    // Adds to the set rather than replacing it; newInstance has already emptied it
                    // for this form.
                    otherImage.addAll(result[9] as List<String>)
                    category = result[10] as CategoryDataList
                    categoryPostBrand = result[11] as PostBrand
                    reloadContent()
                    // onStartReload(true) fills the text fields from postEdit and runs
                    // reloadImages and reloadContent again. The preselectLineup check stops that
                    // second run from starting a second preselect.
                    onStartReload(true)
                }
            }).fail(EditPostFailListener(this, pd))
        }
    }

    /**
     * Rebuilds the form from the companion state each time it runs, resetting visibility and
     * replacing click listeners instead of adding to them. It runs from requestEditPost,
     * onStartReload and the brand fetch callback, and it is internal, so other classes in the
     * module can call it too.
     */
    internal fun reloadContent() {
        // Special categories hide mileage and show the warranty and delivery rows; all other
        // categories do the reverse.
        if (category?.isSpecial == true) {
            view?.findViewById<View>(R.id.et_post_milleage)?.visibility = View.GONE
            view?.findViewById<View>(R.id.ll_warranty)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.ll_delivery)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.et_post_milleage)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.ll_warranty)?.visibility = View.GONE
            view?.findViewById<View>(R.id.ll_delivery)?.visibility = View.GONE
        }
        view!!.findViewById<EditText>(R.id.et_sub_category).apply {
            // The sub category picker appears only when the category has sub categories. Tapping
            // it clears categoryPostBrand, so the next reloadContent fetches brands for the newly
            // picked sub category.
            if (category != null && category?.subCats != null && category?.subCats?.isNotEmpty()!!) {
                visibility = View.VISIBLE
                touchListener(R.id.et_sub_category) {
                    categoryPostBrand = null
                    MainActivity.addContent(activity!!, AddAdsCategoryFragment.newInstance(category!!, postSubCat))
                }
            } else {
                visibility = View.GONE
            }
        }

        // A null brand list means it still has to be fetched for the current sub category. When
        // the fetch is done, it is cached and reloadContent runs again. Picking a sub category
        // clears it, so a fetch runs for the new id. An edited post's category is known only once
        // it is loaded.
        if (categoryPostBrand == null && category != null) {
            val pd = ProgressDialog(activity)
            pd.setMessage(getString(R.string.please_wait))
            pd.setCancelable(false)
            pd.show()
            jobMate.execute(object : ShortJob<PostBrand?> {
                override fun execute(): PostBrand? {
                    // Uses the chosen sub category's id and falls back to the category's own id.
                    // The brand picker, the options picker and the preselect all use the same
                    // fallback.
                    val response = App.api.postBrand(category_id = postSubCat?.id ?: category!!.id).execute()
                    // The error body is parsed as Register only to read its message, which reaches
                    // ReloadContentFailHandler as the exception message.
                    if (!response.isSuccessful) {
                        throw RuntimeException(
                            Gson().fromJson(
                                response.errorBody()?.string(),
                                Register::class.java
                            ).message
                        )
                    }
                    return response.body()
                }
            }).done(object : Promise.OnDone<PostBrand?> {
                override fun onDone(result: PostBrand?) {
                    pd.dismiss()
                    categoryPostBrand = result
                    reloadContent()
                }
            }).fail(ReloadContentFailHandler(this, pd))
        }
        // The brand field appears once a brand list is known and its data is not an empty list.
        if (categoryPostBrand != null && categoryPostBrand?.data?.isEmpty() != true) {
            view?.findViewById<View>(R.id.et_brand)?.visibility = View.VISIBLE
            touchListener(R.id.et_brand) {
                MainActivity.addContent(
                    activity!!,
                    AddAdsBrandFragment.newInstance(postSubCat?.id ?: category!!.id, AddAdsBrandFragment.BRAND)
                )
            }
        } else {
            view?.findViewById<View>(R.id.et_brand)?.visibility = View.GONE
            // With no brands to choose from, any earlier brand is dropped, so the model field
            // hides and createPost no longer checks for a lineup.
            postBrand = null
        }

        // The model field also needs a chosen brand, because its picker lists the models of
        // postBrand's id.
        if (categoryPostBrand?.data != null && categoryPostBrand?.data?.isNotEmpty()!! && postBrand != null) {
            view?.findViewById<View>(R.id.et_models)?.visibility = View.VISIBLE
            touchListener(R.id.et_models) {
                if (postBrand != null) {
                    MainActivity.addContent(
                        activity!!,
                        AddAdsBrandFragment.newInstance(postBrand!!.id, AddAdsBrandFragment.MODEL)
                    )
                }
            }
        } else {
            view?.findViewById<View>(R.id.et_models)?.visibility = View.GONE
        }
        view?.findViewById<TextView>(R.id.tv_option_count)?.apply {
            // The badge shows the number of selected options and is hidden at zero. The
            // preselect's onDone refreshes it the same way.
            text = postOption.size.toString()
        }
        view?.findViewById<View>(R.id.cv_option_count)?.apply {
            visibility = if (postOption.size == 0) View.GONE else View.VISIBLE
        }

        touchListener(R.id.et_options) {
            MainActivity.addContent(
                activity!!,
                AddAdsOptionsFragment.newInstance(postSubCat?.id ?: category!!.id, postLineup?.id ?: "")
            )
        }
        view!!.findViewById<EditText>(R.id.et_ads_type)!!.apply {
            if (category != null && category?.types != null && category?.types?.isNotEmpty()!!) {
                visibility = View.VISIBLE
                // An already chosen type wins. With no choice and exactly one available type, that
                // type is filled in and stored. With several types and none chosen, the field is
                // left as it is. The tag carries the type object itself.
                when {
                    postType != null -> {
                        setText(postType?.name)
                        tag = postType
                    }
                    category?.types?.size == 1 -> apply {
                        setText(category?.types?.get(0)?.name)
                        tag = category?.types?.get(0)
                        postType = category?.types?.get(0)
                    }
                }
                touchListener(R.id.et_ads_type, ReloadContentTypePicker(this@AddAdsInfoFragment, this))
            } else {
                visibility = View.GONE
            }
        }

        view?.findViewById<View>(R.id.cv_uzs)?.apply {
            visibility = if (basecurrency) View.VISIBLE else View.GONE
        }
        view?.findViewById<View>(R.id.cv_ye)?.apply {
            visibility = if (!basecurrency) View.VISIBLE else View.GONE
        }

        // These listeners flip basecurrency and redraw only the two cards, without a full
        // reloadContent.
        view?.findViewById<View>(R.id.cv_uzs)?.setOnClickListener {
            basecurrency = false
            view?.findViewById<View>(R.id.cv_uzs)?.apply {
                visibility = if (basecurrency) View.VISIBLE else View.GONE
            }
            view?.findViewById<View>(R.id.cv_ye)?.apply {
                visibility = if (!basecurrency) View.VISIBLE else View.GONE
            }
        }
        view?.findViewById<View>(R.id.cv_ye)?.setOnClickListener {
            basecurrency = true
            view?.findViewById<View>(R.id.cv_uzs)?.apply {
                visibility = if (basecurrency) View.VISIBLE else View.GONE
            }
            view?.findViewById<View>(R.id.cv_ye)?.apply {
                visibility = if (!basecurrency) View.VISIBLE else View.GONE
            }
        }
        view?.findViewById<View>(R.id.ll_post_ads)?.setOnClickListener {
            createPost()
        }

        // Preselect the options that the chosen lineup already has
        if (postOption.isEmpty() && postLineup != null && postLineup !== preselectLineup) {
            preselectLineup = postLineup
            jobMate.execute(object : ShortJob<Boolean> {
                override fun execute(): Boolean {
                    // The lineup's own options are fetched only for a non-empty lineup id. A
                    // failed response gives null, so nothing gets preselected, but the option
                    // groups are still built.
                    val postLineupOption = if (!TextUtils.isEmpty(postLineup?.id ?: "")) {
                        val response = App.api.postLineupOptions(model_id = postLineup?.id ?: "").execute()
                        if (response.isSuccessful) {
                            response.body()
                        } else {
                            null
                        }
                    } else {
                        null
                    }

                    // If this request fails, postOptions is null and the flattened list stays
                    // empty, so nothing is preselected.
                    val postOptions: PostOption? = App.api.postOptions(
                        category_id = postSubCat?.id ?: category!!.id
                    ).execute().run {
                        if (isSuccessful) {
                            body()
                        } else {
                            null
                        }
                    }
                    // Flattens the groups into one list: all select groups first, then each
                    // checkbox option. A select item is flagged only when it is the first entry of
                    // the whole data list. For example, data [checkbox A, select B] leaves B
                    // unflagged, because B is at index 1.
                    val newPostOption = ArrayList<AddAdsOptionsFragment.AdsOptionItem>()
                    postOptions?.data?.forEachIndexed { index, item ->
                        if (item.type == "select") {
                            newPostOption.add(
                                AddAdsOptionsFragment.AdsOptionItem(
                                    index == 0,
                                    "select",
                                    getString(R.string.options),
                                    item.group_id,
                                    item,
                                    null
                                )
                            )
                        }
                    }
                    postOptions?.data?.forEach {
                        if (it.type == "checkbox") {
                            // Here optionIndex counts within one group, so the first option of each checkbox
                            // group is flagged.
                            var optionIndex = 0
                            it.options.forEach { item ->
                                newPostOption.add(
                                    AddAdsOptionsFragment.AdsOptionItem(
                                        optionIndex == 0,
                                        "checkbox",
                                        it.group,
                                        it.group_id,
                                        null,
                                        item
                                    )
                                )
                                ++optionIndex
                            }
                        }
                    }
                    // Matches the flattened list against the lineup's option ids. Keys are "s"
                    // plus group id for a select and "c" plus group id, "_" and option id for a
                    // checkbox, for example "c3_7". An equal key overwrites the earlier entry.
                    for (optionItem in newPostOption) {
                        if (optionItem.type == "select") {
                            if (postLineupOption?.data?.isNotEmpty() == true) {
                                // Only the first option of a select group found among the lineup's
                                // ids is kept, so each select group holds at most one value.
                                optionItem.select!!.options.firstOrNull {
                                    postLineupOption.data?.contains(it.id)!!
                                }?.also {
                                    postOption["s" + optionItem.select?.group_id] = it
                                }
                            }
                        } else {
                            if (postLineupOption?.data?.isNotEmpty() == true) {
                                if (postLineupOption.data?.contains(optionItem.checked!!.id)!!) {
                                    postOption["c" + optionItem.rootId + "_" + optionItem.checked?.id] =
                                        optionItem.checked!!
                                }
                            }
                        }
                    }
                    // Always returns true, and onDone ignores the value; only success or failure
                    // matters.
                    return true
                }
            }).done(object : Promise.OnDone<Boolean> {
                // Refreshes only the badge, because the preselect changes postOption and nothing
                // else.
                override fun onDone(result: Boolean) {
                    view?.findViewById<TextView>(R.id.tv_option_count)?.apply {
                        text = postOption.size.toString()
                    }
                    view?.findViewById<View>(R.id.cv_option_count)?.apply {
                        visibility = if (postOption.size == 0) View.GONE else View.VISIBLE
                    }
                }
            }).fail { preselectLineup = null }
        }
    }

    /**
     * The checks run in order: sub category, then brand, then model. The first one that fails
     * shows its error label and a toast, and the method returns without submitting. subCategoryId
     * is "" when the category has sub categories and none is picked. For example, a category with
     * two sub categories and postSubCat null stops at the first check.
     */
    internal fun createPost() {
        val subCategoryId = if (category!!.subCats?.isNotEmpty() == true && postSubCat == null) {
            ""
        } else if (postSubCat != null) {
            postSubCat?.id
        } else {
            category!!.id
        }
        if (TextUtils.isEmpty(subCategoryId)) {
            view?.findViewById<View>(R.id.tv_sub_category_error)?.visibility = View.VISIBLE
            Toast.makeText(activity, R.string.required_field, Toast.LENGTH_SHORT).show()
            return
        }
        // A brand is required only when the fetched brand list is non-empty.
        if (categoryPostBrand?.data != null && categoryPostBrand?.data?.isNotEmpty()!! && postBrand == null) {
            view?.findViewById<View>(R.id.tv_brand_error)?.visibility = View.VISIBLE
            Toast.makeText(activity, R.string.required_field, Toast.LENGTH_SHORT).show()
            return
        }
        if (postBrand != null && postLineup == null) {
            view?.findViewById<View>(R.id.tv_models_error)?.visibility = View.VISIBLE
            Toast.makeText(activity, R.string.required_field, Toast.LENGTH_SHORT).show()
            return
        }
        val title = view?.findViewById<EditText>(R.id.et_post_title)?.text.toString()
        val desc = view?.findViewById<EditText>(R.id.et_post_desc)?.text.toString()
        val mileage =
            view?.findViewById<EditText>(R.id.et_post_milleage)?.text.toString().replace(" ", "").trim()
        val price = view?.findViewById<EditText>(R.id.et_post_price)?.text.toString().replace(" ", "").trim()
        val warranty = view?.findViewById<EditText>(R.id.et_warranty)?.text.toString()
        val delivery = view?.findViewById<EditText>(R.id.et_delivery)?.text.toString()
        val pd = ProgressDialog(activity)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(
            CreatePostJob(
                postTitle = title,
                postDesc = desc,
                postWarranty = warranty,
                postDelivery = delivery,
                postMilleage = mileage,
                postPrice = price,
                categoryId = subCategoryId!!
            )
        ).done(object : Promise.OnDone<PostCreate?> {
            override fun onDone(result: PostCreate?) {
                pd.dismiss()
                // On success the screen is replaced by the user's own posts, not added on top of
                // this one.
                MainActivity.replaceContent(activity!!, MyPostFragment.newInstance())
            }
        }).fail(CreatePostFailHandler(this, pd))
    }

    /**
     * onStartReload runs each time the fragment starts, so values stored in the companion since
     * the last start appear in the form.
     */
    override fun onStart() {
        super.onStart()
        onStartReload()
    }

    /**
     * editPost is true only when called from requestEditPost's onDone. The texts are then filled
     * from postEdit, which uses the "ru" entry of each translation map, or "" if that entry is
     * missing. The translation maps themselves must be present, or the !! throws.
     */
    private fun onStartReload(editPost: Boolean = false) {
        view!!.findViewById<EditText>(R.id.et_sub_category).apply {
            setText(postSubCat?.name ?: "")
        }
        view!!.findViewById<EditText>(R.id.et_brand).apply {
            setText(postBrand?.name ?: "")
        }
        view!!.findViewById<EditText>(R.id.et_models).apply {
            setText(postLineup?.name ?: "")
        }
        view!!.findViewById<EditText>(R.id.et_ads_type).apply {
            setText(postType?.name ?: "")
        }
        view?.findViewById<CompoundButton>(R.id.cb_price_def)!!.apply {
            // The listener is detached before isChecked is restored from defaultPrice and then
            // attached again, so restoring the saved value does not run it.
            setOnCheckedChangeListener(null)
            isChecked = defaultPrice
            setOnCheckedChangeListener { _, isChecked ->
                defaultPrice = isChecked
                view?.findViewById<View>(R.id.ll_post_price)?.visibility =
                        if (defaultPrice) View.GONE else View.VISIBLE
            }
        }
        view?.findViewById<View>(R.id.ll_post_price)?.apply {
            visibility = if (defaultPrice) View.GONE else View.VISIBLE
        }
        if (editPost) {
            view?.findViewById<EditText>(R.id.et_post_title)?.apply {
                setText(postEdit?.data?.translations?.name!!["ru"] ?: "")
            }
            view?.findViewById<EditText>(R.id.et_post_desc)?.apply {
                setText(postEdit?.data?.translations?.description!!["ru"] ?: "")
            }
            view?.findViewById<EditText>(R.id.et_warranty)?.apply {
                setText(postEdit?.data?.translations?.warranty!!["ru"] ?: "")
            }
            view?.findViewById<EditText>(R.id.et_delivery)?.apply {
                setText(postEdit?.data?.translations?.delivery!!["ru"] ?: "")
            }
            view?.findViewById<EditText>(R.id.et_post_milleage)?.apply {
                setText(postEdit?.data?.km ?: "")
            }
            view?.findViewById<EditText>(R.id.et_post_price)?.apply {
                setText(postEdit?.data?.price ?: "")
            }
        }

        reloadImages()
        reloadContent()
    }

    /**
     * The dialog and the callback go to DeleteImageDone. On failure the dialog is dismissed and
     * the exception message is shown as a toast.
     */
    internal fun deleteImage(id: String, imageId: String, callback: () -> Unit) {
        val pd = ProgressDialog(activity)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(DeleteImageJob(id, imageId)).done(DeleteImageDone(pd, callback)).fail(object : Promise.OnFail {
            override fun onFail(ex: Throwable) {
                ex.printStackTrace()
                pd.dismiss()
                Toast.makeText(activity!!, ex.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Rebuilds the photo row from scratch: slot 0 holds the main image, then otherImage in sorted
     * order, then one empty slot for adding. For example, mainImage "" and otherImage {b, a} give
     * positions 0 main (empty), 1 a, 2 b and 3 empty. Each slot's position and pair go to the
     * click listeners.
     */
    internal fun reloadImages() {
        val container = view?.findViewById<ViewGroup>(R.id.ll_photos)
        container?.removeAllViews()
        fun createImageItem(position: Int, image: Pair<String, String>) {
            val imageItem = View.inflate(getActivity(), R.layout.new_ads_photo_item, null)
            imageItem.findViewById<TextView>(R.id.tv_title).apply {
                text = image.first
            }
            // An empty path means an empty slot. The remove button is hidden and no image is
            // loaded.
            if (!TextUtils.isEmpty(image.second)) {
                imageItem.findViewById<View>(R.id.cv_remove_image)?.visibility = View.VISIBLE
                Picasso.get()
                    .run {
                        // An "http" prefix loads the value as a URL. Anything else is read as a
                        // local file path, such as the cache files onActivityResult writes.
                        if (image.second.startsWith("http")) {
                            load(image.second)
                        } else {
                            load(File(image.second))
                        }
                    }
                    .into(imageItem.findViewById<ImageView>(R.id.iv_image))
            } else {
                imageItem.findViewById<View>(R.id.cv_remove_image)?.visibility = View.GONE
            }
            imageItem.findViewById<View>(R.id.cv_remove_image)?.setOnClickListener(DeleteImageClickListener(image, position, this@AddAdsInfoFragment, container))
            imageItem.setOnClickListener(SelectImageClickListener(image, position, this@AddAdsInfoFragment, container))
            container?.addView(imageItem)
        }

        mutableListOf<Pair<String, String>>().also {
            it.add(
                Pair(
                    getString(R.string.add_main_image),
                    mainImage ?: ""
                )
            )
            it.addAll(otherImage.sorted().map { imageUrl ->
                Pair(getString(R.string.add_others_image), imageUrl)
            })
            it.add(Pair(getString(R.string.add_others_image), ""))
        }.forEachIndexed(::createImageItem)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A load that comes while the screen is only stopped still closes its dialog and shows.
        jobMate.stopListening()
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, decodes the bytes, passes the bitmap
     * through Util.resizeByMaximum with 1000, re-encodes it and writes it to the cache directory.
     * It does not redraw the photo row itself; reloadImages runs on the next onStart. Any
     * exception is only printed, and the image is then not stored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            OPEN_GALLERY -> {
                if (Activity.RESULT_OK == resultCode && data != null) {
                    try {
                        val imageStream: InputStream =
                            activity!!.contentResolver.openInputStream(data.data!!)!!
                        imageStream.use {
                            // The file is named after the current time in milliseconds, so picks
                            // made in different milliseconds get different files.
                            val file = File(activity?.cacheDir, "${System.currentTimeMillis()}.tmp")
                            var len = 0
                            var buffer = ByteArray(1024)
                            val out = ByteArrayOutputStream()
                            // read returns -1 at the end of the stream; only the bytes actually
                            // read in each pass are copied.
                            while (len != -1) {
                                len = imageStream.read(buffer)
                                if (len != -1) {
                                    out.write(buffer, 0, len)
                                }
                            }
                            buffer = out.toByteArray()
                            val image = Util.resizeByMaximum(Util.toBitmap(buffer), 1000)
                            buffer = Util.toBytes(image, 100)

                            FileOutputStream(file).use { it.write(buffer) }
                            // The main slot replaces the previous path, while the other slots add
                            // to the set.
                            if (callImageMain) {
                                mainImage = file.absolutePath
                            } else {
                                otherImage.add(file.absolutePath)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }
}
