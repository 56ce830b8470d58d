/*
 * Shows wiki categories as tabs and, for the selected category, a two-column grid of brands loaded
 * page by page, with an optional text search. requestWikiCategory fills the tabs, and selecting a
 * tab resets the paging fields and calls requestBrands. Its result goes through showResult into
 * resultCache and then through setItems into the adapter. WikiBrandAdapter asks for the next page
 * when it binds the last item, so position, max, callPosition and resultCache are state shared
 * between the fragment and the adapter. Every finished brand page is also stored in mCache, and a
 * cached first page is shown while the network request runs.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.WikiBrandData
import com.dallevio.gta.bean.WikiBrandDataList
import com.dallevio.gta.bean.WikiCategoryData
import com.dallevio.gta.bean.WikiCategoryDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class WikiCategoryFragment : FilterFragment() {
    var lastItem: WikiCategoryDataList? = null
    var searchText: String? = null
    /**
     * Brand pages keyed as "brands:<category id>:<search text>:<page>". For example, category "5",
     * text "bmw" and page 2 give "brands:5:bmw:2". Entries are never removed here.
     */
    val mCache = hashMapOf<String, WikiBrandData>()
    /**
     * All brand items loaded so far for the current category and search, in page order. setItems
     * copies it into the adapter, so the adapter never holds this list itself.
     */
    val resultCache = arrayListOf<WikiBrandDataList>()
    /**
     * Adapter positions that have already triggered a next-page request, so rebinding the same
     * last row does not ask again.
     */
    val callPosition = hashSetOf<Int>()
    /**
     * Page number sent to the API. requestBrands refuses to run once it exceeds max.
     */
    var position = 1 // وراقلر
    /**
     * Set from meta.totalCount of each brand response; 1 until the first response arrives.
     */
    var max = 1 // جامي وراقلر
    /**
     * Created on first use, so activity must be attached by then.
     */
    internal val pd by lazy { ProgressDialog(activity) }
    private val jobMate = JobMate()
    val BUNDLE_RECYCLER_LAYOUT = "BUNDLE_RECYCLER_LAYOUT"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.wiki_category, container, false)
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the grid's scroll state saved by onSaveInstanceState under the same key.
            val savedRecyclerLayoutState: Parcelable? = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT)
            view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager?.onRestoreInstanceState(savedRecyclerLayoutState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val listState = view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager?.onSaveInstanceState()
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, listState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.window?.apply {
            // context!! throws if the fragment is detached; this runs only after the activity
            // exists.
            statusBarColor = ContextCompat.getColor(this@WikiCategoryFragment.context!!, R.color.grey)
        }

        val recycler = view!!.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = GridLayoutManager(context, 2)

        requestWikiCategory()

        // The search field is made focusable so the panel's click handler can focus it and open
        // the keyboard.
        val text = view?.findViewById<EditText>(R.id.et_search) as EditText
        text.isFocusable = true
        text.isFocusableInTouchMode = true

        view?.findViewById<View>(R.id.iv_search_filter)?.setOnClickListener {
            // The filter icon only forwards to the panel's own click handler, so both share one
            // toggle.
            view?.findViewById<View>(R.id.fl_search_content)?.callOnClick()
        }

        view?.findViewById<View>(R.id.fl_search_content)?.setOnClickListener {
            // Toggles the search panel. Hiding it also hides the keyboard, and showing it focuses
            // the field and forces the keyboard open.
            it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (it.visibility == View.GONE) {
                MainActivity.hideSoftKeyboard(activity!!)
            } else {
                text.requestFocus()
                val imm = (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)!!
                imm.showSoftInput(text, InputMethodManager.SHOW_FORCED)
            }
        }

        text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // A search restarts paging from page 1 with the new text in the current category
                // (requestBrands(null) falls back to lastItem's id), then the callOnClick below
                // closes the panel.
                searchText = text.text.toString()
                resultCache.clear()
                callPosition.clear()
                position = 1
                max = 1
                requestBrands(null)
                view?.findViewById<View>(R.id.fl_search_content)?.callOnClick()
                return@setOnEditorActionListener true
            }
            false
        }
    }
companion object {
    /**
     * Kept in the companion, so one value is shared by every instance of this fragment.
     */
    var lastIndex: Int = 0
    fun newInstance(): WikiCategoryFragment {
        lastIndex = 0
        return WikiCategoryFragment()
    }
}

    internal fun requestWikiCategory() {

        jobMate.execute(object : ShortJob<WikiCategoryData> {
            override fun execute(): WikiCategoryData? {
                val response = App.api.wikiCategory().execute()
                if (!response.isSuccessful) {
                    // A failed response's error body is parsed as Register JSON and its message
                    // becomes the exception text passed to the fail handler.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                }
                return response.body()
            }
        }).done(object : Promise.OnDone<WikiCategoryData> {
            override fun onDone(data: WikiCategoryData?) {
                showCategory(data!!)
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                // noInternet gets a lambda that repeats this request. Only when it returns false
                // is the error shown as a toast.
                if (!noInternet(e) { requestWikiCategory() }) Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showCategory(data: WikiCategoryData) {
        val tabLayout = view?.findViewById<TabLayout>(R.id.tl_types)
        tabLayout?.removeAllTabs()
        val tabs = data.data?.mapIndexed { i, item ->
            val tab = tabLayout!!.newTab()
            tab.text = item.name
            tab.tag = item
            // lastIndex lives in the companion object, so the previously chosen tab is selected
            // and loaded again when the view is rebuilt. newInstance resets it to 0.
            tabLayout.addTab(tab, i == lastIndex)
            tab
        }

        // The listener is added only after every tab is built, so the selection made by addTab
        // does not fire it. The posted call below then does the first load.
        val onTabClickListener = object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The delayed call may arrive after the fragment is detached, so nothing is
                // touched unless it is still added.
                if (isAdded) {
                    val recycler = view!!.findViewById<RecyclerView>(R.id.recycler)
                    recycler.stopScroll()
                    recycler.scrollToPosition(0)
                    recycler.layoutManager?.removeAllViews()
                    // Picking the same category again, for example after the view is rebuilt while
                    // lastItem survives, only redisplays resultCache. A different category clears
                    // the search and all paging state and fetches page 1.
                    val isChanged = lastItem?.id != (tab.tag as WikiCategoryDataList).id
                    lastItem = tab.tag as WikiCategoryDataList
                    lastIndex = tab.position
                    if (isChanged) {
                        lastItem = tab.tag as WikiCategoryDataList
                        searchText = ""
                        resultCache.clear()
                        resultCache.clear()
                        callPosition.clear()
                        position = 1
                        max = 1
                        requestBrands(lastItem!!.id)
                    } else {
                        setItems()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }
        if (tabs != null && tabs.isNotEmpty()) {
            tabLayout!!.addOnTabSelectedListener(onTabClickListener)
            // After 500 ms the tab at lastIndex is treated as selected, falling back to the first
            // tab when lastIndex is past the end. For example, lastIndex 4 with three tabs loads
            // tab 0.
            Handler(Looper.getMainLooper()).postDelayed({ onTabClickListener.onTabSelected(tabs.getOrElse(lastIndex) { tabs.first() }) }, 500)
        }
    }

    internal fun requestBrands(categoryId: String?) {
        // An explicit categoryId wins, then the current tab's id, then an empty id.
        val id = categoryId ?: lastItem?.id ?: ""

        // Stops paging past max before the dialog is shown. For example, with max 3, a call with
        // position 4 does nothing.
        if (position > max) return
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()

        // Only for a fresh list, meaning the first page of a category or search, a stored copy is
        // shown at once; the network request still runs below.
        if (resultCache.isEmpty()) {
            val list = mCache["brands:$id:$searchText:$position"]
            if (list != null) {
                showResult(list, fromCache = true)
            }
        }
        // This is the same call onStop uses to drop a loading page's result; here it is made
        // before the new request starts.
        jobMate.stopListening()
        jobMate.execute(object : ShortJob<WikiBrandData> {
            override fun execute(): WikiBrandData? {
                val response = App.api.wikiBrand(categoryId = id, page = "" + position, text = searchText ?: "").execute()
                if (!response.isSuccessful) {
                    response.errorBody().apply {
                        throw RuntimeException(Gson().fromJson(this?.string(), Register::class.java).message)
                    }
                }
                return response.body()
            }
        }).done(object : Promise.OnDone<WikiBrandData> {
            override fun onDone(data: WikiBrandData?) {
                pd.dismiss()
                mCache["brands:$id:$searchText:$position"] = data!!

                showResult(data)
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                pd.dismiss()
                // The retry lambda repeats the call with the same categoryId; position is
                // unchanged, so the same page is asked for.
                if (!noInternet(e) { requestBrands(categoryId) }) Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showResult(data: WikiBrandData, fromCache: Boolean = false) {
        if (isAdded) {
            // max is overwritten by every response that carries meta.
            if (data.meta != null) max = data.meta.totalCount.toInt()
            if (resultCache.isEmpty()) {
                // An empty resultCache means this is page 1, so paging guards are reset before its
                // items are added.
                callPosition.clear()
                position = 1
            }
            resultCache.addAll(data.data ?: listOf())

            setItems()
            // a cached page is only shown, not kept as loaded results
            if (fromCache) resultCache.clear()
        }
    }

    internal fun setItems() {
        val recycler = view!!.findViewById<RecyclerView>(R.id.recycler)
        // An existing adapter keeps its instance and gets a fresh copy of resultCache. The first
        // call creates it with its own copy.
        if (recycler.adapter is WikiBrandAdapter) {
            val adapter = recycler.adapter as WikiBrandAdapter
            adapter.items.clear()
            adapter.items.addAll(resultCache)
            adapter.notifyDataSetChanged()
        } else {
            recycler.adapter = WikiBrandAdapter(this, resultCache.toMutableList())
        }
        // With no items, the empty-text view replaces the grid.
        if (recycler.adapter?.itemCount == 0) {
            view?.findViewById<View>(R.id.tv_empty_text)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.recycler)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.tv_empty_text)?.visibility = View.GONE
            view?.findViewById<View>(R.id.recycler)?.visibility = View.VISIBLE
        }
    }

    class WikiBrandAdapter(val fragment: WikiCategoryFragment, val items: MutableList<WikiBrandDataList>) : RecyclerView.Adapter<WikiBrandHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, index: Int): WikiBrandHolder {
            return WikiBrandHolder(View.inflate(parent.context, R.layout.wiki_brand_item, null))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: WikiBrandHolder, index: Int) {
            val item = items[index]
            // binding the last item loads the next page
            if (items[items.size - 1] == item && !fragment.callPosition.contains(holder.adapterPosition) && holder.adapterPosition < fragment.max - 1) {
                fragment.callPosition.add(holder.adapterPosition)
                fragment.position += 1
                fragment.requestBrands(fragment.lastItem!!.id)
            }
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            Picasso.get().load("http://images.example" + item.logo).into(holder.itemView.findViewById<ImageView>(R.id.iv_image))
            holder.itemView.setOnClickListener {
                // Opens the brand's model page through MainActivity, passing the bound item.
                MainActivity.appendContent(fragment.activity!!, WikiModelFragment.newInstance(item))
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // While a search text is active, back clears it and reloads the category from page 1,
        // consuming the press. Otherwise the parent handles it.
        if (!TextUtils.isEmpty(searchText)) {
            searchText = ""
            resultCache.clear()
            callPosition.clear()
            position = 1
            max = 1
            requestBrands(null)
            return true
        }
        return super.onBackPressed()
    }

    /** Set at stop when a brand page was still loading; its result is dropped, so onStart asks again. */
    private var reloadOnStart = false

    override fun onStart() {
        super.onStart()
        // The request uses lastItem's id and the current position, so the same page is asked for
        // again.
        if (reloadOnStart) requestBrands(null)
        reloadOnStart = false
    }

    override fun onStop() {
        super.onStop()
        // An open progress dialog is taken as the sign that a brand request was still running.
        reloadOnStart = pd.isShowing
        jobMate.stopListening()
        pd.dismiss()
    }

    class WikiBrandHolder(view: View) : RecyclerView.ViewHolder(view)
}
