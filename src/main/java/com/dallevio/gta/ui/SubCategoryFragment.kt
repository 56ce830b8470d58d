/*
 * Lets the user walk down a tree of categories one level at a time and passes the chosen leaf to a
 * callback. newInstance fills a companion-level map with the root list. Each tap on an item that
 * has children stores the list on screen in that map under its id, fetches the child level over
 * the network, and redraws the grid through showResult. Back navigation, from the toolbar button
 * or the system back, looks in the map for the list whose subCats hold the shown list's id and
 * redraws that parent; at the top it leaves the screen. The companion flag isBack records that a
 * leaf was picked, so the screen closes itself.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class SubCategoryFragment : MoldFragment() {
    companion object {
        fun newInstance(
            category: CategoryDataList,
            subCategory: CategoryDataSubCategory?,
            hasHeader: Boolean = true,
            callback: (CategoryDataSubCategory) -> Unit
        ): SubCategoryFragment {
            // Reset so a fresh instance does not close itself on the leftover flag from the last
            // leaf pick.
            isBack = false
            val fragment = SubCategoryFragment()
            // The root goes under key "0" first. The whole map is then cleared when there was no
            // previous root or its id differs, so cached levels outlive a screen only when the
            // same root is opened again.
            data["0"] = category
            lastCategory?.let {
                if (it.id != category.id) {
                    data.clear()
                }
            } ?: data.clear()
            lastCategory = category
            fragment.category = category
            fragment.subCategory = subCategory
            fragment.callback = callback
            fragment.hasHeader = hasHeader
            return fragment
        }

        /**
         * Companion state is shared by every instance and outlives each fragment, which lets a
         * reopened screen find levels cached earlier.
         */
        var isBack = false
        val data = HashMap<String, CategoryDataList>()
        var lastCategory: CategoryDataList? = null
    }

    var category: CategoryDataList? = null
    var subCategory: CategoryDataSubCategory? = null
    var callback: ((CategoryDataSubCategory) -> Unit)? = null
    var hasHeader = true
    private val jobMate = JobMate()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflater.apply {
            return inflate(R.layout.new_ads_sub_category, container, false)
        }
    }

    /**
     * The list currently on screen. onBackPressed matches its id against cached parents.
     */
    var selectData: CategoryDataList? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View?>(R.id.toolbar)?.visibility = when (hasHeader) {
            true -> View.VISIBLE
            else -> View.GONE
        }
        view?.findViewById<TextView?>(R.id.tv_title)?.setText(R.string.select_category)
        view?.findViewById<View?>(R.id.tv_header_text)?.visibility = View.GONE
        // With no preselected sub-category the root is shown. If the preselection is a direct
        // child of the root, the root is shown too. Otherwise the first cached level that contains
        // it is shown under its own name; if none matches, the grid stays empty.
        if (subCategory == null) {
            showResult(category!!, getString(R.string.back_to_home))
        } else {
            category!!.subCats?.find { it.id == subCategory?.id }?.run {
                showResult(category!!, getString(R.string.back_to_home))
            } ?: data.values.find { list ->
                list.subCats?.find { it.id == subCategory?.id } != null
            }?.let { list ->
                showResult(list, list.name)
            }
        }
        // Closes this screen once a leaf sub-category has been picked
        Handler(Looper.getMainLooper()).postDelayed({
            if (isBack && hasHeader) {
                activity!!.onBackPressed()
            }
        }, 100)
    }

    override fun onStart() {
        super.onStart()
        (MainActivity.getContentFragment(activity!!) as? DashboardFragment)?.let {
            it.view?.findViewById<View?>(R.id.hsv_sub_category)?.visibility = View.GONE
        }
    }

    fun showResult(selected: CategoryDataList, title: String?) {
        selectData = selected
        view?.findViewById<View?>(R.id.iv_backstack)?.apply {
            setOnClickListener {
                // For example, with root A whose child B was opened, B holds A as its parent in
                // the map. The lookup finds A, and because A.id equals the root id the title
                // becomes back_to_home. At A no cached list holds A's id, so the activity handles
                // back.
                data.values.forEach {
                    it.subCats?.find { item -> item.id == selected.id }?.run {
                        val text = if (it.id == category!!.id) {
                            getString(R.string.back_to_home)
                        } else {
                            it.name
                        }
                        showResult(it, text)
                        return@setOnClickListener
                    }
                }
                activity!!.onBackPressed()
            }
        }
        view?.findViewById<TextView?>(R.id.tv_title)?.text = title
        val recycler = view?.findViewById<RecyclerView?>(R.id.recycler)
        // A span count of 1 gives a single-column list.
        recycler?.layoutManager = GridLayoutManager(context!!, 1)
        recycler?.adapter = AdsCategoryAdapter(this, selected, selected.subCats ?: emptyList())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A level that comes while the screen is only stopped still closes its dialog and shows.
        jobMate.stopListening()
    }

    override fun onBackPressed(): Boolean {
        // Skipped after a leaf pick, so that back leaves the screen instead of climbing a level.
        if (!isBack && selectData != null) {
            data.values.forEach {
                it.subCats?.find { item -> item.id == selectData!!.id }?.run {
                    val text = if (it.id == category!!.id) {
                        getString(R.string.back_to_home)
                    } else {
                        it.name
                    }
                    showResult(it, text)
                    return true
                }
            }
        }
        return super.onBackPressed()
    }

    class AdsCategoryAdapter(val fragment: SubCategoryFragment, val category: CategoryDataList, val items: List<CategoryDataSubCategory>) :
        RecyclerView.Adapter<BrandHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandHolder {
            val view = View.inflate(parent.context, R.layout.new_ads_brand_items, null)
            return BrandHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: BrandHolder, index: Int) {
            val item = items[index]
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            if (TextUtils.isEmpty(item.icon).not()) {
                Picasso.get().load("http://media.example${item.icon}").into(holder.itemView.findViewById<ImageView>(R.id.iv_image))
            }
            holder.itemView.setOnClickListener {
                // The list being shown is stored under its own id before descending, so back
                // navigation can later find it as the parent of the next level.
                data[category.id] = category
                // The first element of the response data becomes the new level shown.
                if (item.hasChild) {
                    request(item.id) {
                        val list = it.data!![0]
                        fragment.showResult(list, list.name)
                    }
                } else {
                    fragment.callback?.invoke(item)
                    // Set before going back so that onBackPressed and the delayed check in
                    // onActivityCreated treat the screen as finished. Without a header the screen
                    // stays open.
                    isBack = true
                    if (fragment.hasHeader) {
                        fragment.activity?.onBackPressed()
                    }
                }
            }
        }

        fun request(id: String, callback: (CategoryData) -> Unit) {
            // The dialog cannot be cancelled. The done and fail handlers both dismiss it.
            val p = ProgressDialog(fragment.activity)
            p.setMessage(fragment.getString(R.string.please_wait))
            p.show()
            p.setCancelable(false)
            val job = object : ShortJob<CategoryData> {
                override fun execute(): CategoryData? {
                    val response = App.api.category(announceId = id).execute()
                    if (!response.isSuccessful) {
                        // A failed response body is parsed as Register, and its message becomes
                        // the exception text that the toast later shows.
                        throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                    }
                    return response.body()
                }
            }
            fragment.jobMate.execute(job).done(Promise.OnDone { data ->
                p.dismiss()
                callback(data!!)
            }).fail(Promise.OnFail { e ->
                e.printStackTrace()
                p.dismiss()
                // The lambda handed to noInternet repeats the same request with the same callback.
                // The toast appears only when noInternet returns false.
                if (!fragment.noInternet(e) {
                        request(id, callback)
                    }) {
                    Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Holds no view references; onBindViewHolder looks the views up on every bind.
     */
    class BrandHolder(view: View) : RecyclerView.ViewHolder(view)
}
