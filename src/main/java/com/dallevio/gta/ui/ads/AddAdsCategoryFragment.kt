/*
 * Lets the user walk down a tree of ad categories and pick a leaf subcategory for a new
 * announcement. Levels are kept in the shared companion map data. The root is stored under "0",
 * and each level is stored under its own id when one of its rows is tapped. Going up searches that
 * map for the level whose subCats contain the current id. A row with children fetches its level
 * through JobMate behind a progress dialog and redraws the same RecyclerView. A leaf row writes
 * its choice into AddAdsInfoFragment's static fields, sets isBack and backs out.
 */
package com.dallevio.gta.ui.ads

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
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class AddAdsCategoryFragment : MoldFragment() {

    companion object {

        /**
         * Shared by all instances. newInstance resets it and a leaf tap sets it, so a view of this
         * fragment created while it is true closes itself 100 ms after onActivityCreated.
         */
        var isBack = false
        /**
         * Never cleared here, so levels from earlier visits stay. Lookups take the first value
         * whose subCats match, so if two cached levels hold the same child id, which one wins
         * depends on HashMap iteration order.
         */
        val data = HashMap<String, CategoryDataList>()

        /**
         * category must be set before the view is created, because onActivityCreated reads it with
         * !!.
         */
        fun newInstance(category: CategoryDataList, subCategory: CategoryDataSubCategory?): AddAdsCategoryFragment {
            isBack = false
            data["0"] = category
            return AddAdsCategoryFragment().apply {
                this.category = category
                this.subCategory = subCategory
            }
        }
    }

    var category: CategoryDataList? = null
    var subCategory: CategoryDataSubCategory? = null
    private val jobMate = JobMate()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_ads_sub_category, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.adding_announcement)
        // Example: the root has subCats [A, B]. If B is preselected, the root is shown. If C under
        // A is preselected, A is shown only if an earlier tap cached it; otherwise the list is
        // left empty.
        if (subCategory == null) showResult(category!!, getString(R.string.adding_announcement)) else {
            val directMatch = category!!.subCats?.firstOrNull { it.id == subCategory?.id }
            if (directMatch == null) {
                // The selected subcategory is deeper: open the cached level that contains it
                val parent = data.values.firstOrNull { it.subCats?.firstOrNull { it.id == subCategory?.id } != null }
                if (parent != null) {
                    view?.findViewById<TextView>(R.id.tv_title)?.text = parent.name
                    showResult(parent, parent.name)
                }
            } else showResult(category!!, getString(R.string.adding_announcement))
        }

        // Leave the screen once a final subcategory has been picked
        Handler(Looper.getMainLooper()).postDelayed({
            if (isBack) activity!!.onBackPressed()
        }, 100)
    }

    /**
     * Called again for every level shown. Each call rebinds the back button to this level's id and
     * replaces the adapter. When the parent found is the root category, the title falls back to
     * adding_announcement.
     */
    fun showResult(categoryList: CategoryDataList, title: String) {
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener {
            // Go up one level, or close the screen when already at the top
            val newParent = data.values.firstOrNull { it.subCats?.firstOrNull { it.id == categoryList.id } != null }
            if (newParent != null) {
                showResult(newParent, if (newParent.id == category!!.id) getString(R.string.adding_announcement) else newParent.name)
            } else activity!!.onBackPressed()
        }
        view?.findViewById<TextView>(R.id.tv_title)?.text = title

        view?.findViewById<RecyclerView>(R.id.recycler)?.apply {
            // A span count of 1 lays the grid out as a single column.
            layoutManager = GridLayoutManager(this@AddAdsCategoryFragment.context!!, 1)
            adapter = AdsCategoryAdapter(this@AddAdsCategoryFragment, categoryList, categoryList.subCats ?: emptyList())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops job result delivery once the fragment's view is gone; a result that comes while
        // the screen is only stopped still closes its dialog and shows its level.
        jobMate.stopListening()
    }

    class BrandHolder(view: View) : RecyclerView.ViewHolder(view)
    class AdsCategoryAdapter (val fragment: AddAdsCategoryFragment, val category: CategoryDataList, val items: List<CategoryDataSubCategory>) : RecyclerView.Adapter<BrandHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandHolder {
            return BrandHolder(View.inflate(parent.context, R.layout.new_ads_brand_items, null))
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: BrandHolder, index: Int) {
            val item = items[index]
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            // Rows with children always show the arrow. A leaf shows the check mark only when it
            // matches the fragment's current subCategory.
            holder.itemView.findViewById<View>(R.id.iv_check_mark).visibility = if (item.id != fragment.subCategory?.id && !item.hasChild) View.GONE else View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.iv_check_mark).setImageResource(if(item.hasChild) R.drawable.ic_arrow_down_black else R.drawable.ic_check_mark)
            if (!TextUtils.isEmpty(item.icon)) Picasso.get().load("http://images.example" + item.icon).into(holder.itemView.findViewById<ImageView>(R.id.iv_image))

            holder.itemView.setOnClickListener {
                // Stores the shown level under its own id, so going up finds every parent.
                data[category.id] = category

                // The response's first data element becomes the next level, and its name becomes
                // the title.
                if (item.hasChild) request(item.id) {
                    val list = it.data!![0]
                    fragment.showResult(list, list.name)
                }
                else {
                    AddAdsInfoFragment.postSubCat = item
                    AddAdsInfoFragment.postOption.clear()
                    // This is set before onBackPressed, so the delayed check in onActivityCreated
                    // also closes any view of this fragment created while it stays true.
                    isBack = true
                    fragment.activity?.onBackPressed()
                }
            }
        }

        /**
         * The dialog cannot be cancelled and is dismissed on both done and fail. For a
         * non-successful response, the error body's message is thrown and arrives in fail. done
         * dereferences the body with !!.
         */
        fun request(id: String, callback: (CategoryData) -> Unit) {
            val dialog = ProgressDialog(fragment.activity)
            dialog.setMessage(fragment.getString(R.string.please_wait))
            dialog.show()
            dialog.setCancelable(false)

            fragment.jobMate.execute(
                object : ShortJob<CategoryData> {
                    override fun execute(): CategoryData? {
                        val response = App.api.category(announceId = id).execute()
                        if (!response.isSuccessful) {
                            throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                        } else return response.body()
                    }
                }
            ).done {
                dialog.dismiss()
                callback(it!!)
            }.fail {
                it.printStackTrace()
                dialog.dismiss()

                // noInternet receives a retry that calls request again with the same id and
                // callback, which opens a new dialog. The toast appears only when noInternet
                // returns false.
                if (!fragment.noInternet(it) { request(id, callback) }) Toast.makeText(fragment.activity!!, it.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
