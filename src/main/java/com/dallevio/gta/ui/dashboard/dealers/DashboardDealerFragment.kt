/*
 * Shows a pull-to-refresh list of dealers or services for one category and city, loaded in a
 * background job and paged through DashboardDealerAdapter. newInstance stores the arguments,
 * onActivityCreated reads them back, wires the recycler and refresh control, and requests page 1.
 * loadList first shows a cached page 1 from DashboardFragment.cacheResult, then the network reply,
 * both through showNewDealer, which replaces the list for page 1 and appends for later pages.
 * Replies and failures that arrive after the fragment is detached are ignored. For the SERVICE
 * type, onResume also sets up the sub-category bar and the icons of the parent DashboardFragment.
 */
package com.dallevio.gta.ui.dashboard.dealers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.CategoryDealerData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.DealerInfoFragment
import com.google.gson.Gson
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class DashboardDealerFragment : MoldFragment() {

    /**
     * These three are set only in onActivityCreated from the arguments, and each !! read there
     * throws if its key is missing.
     */
    lateinit var dealerType: String
    lateinit var cityId: String
    lateinit var categoryId: String
    var subCategory: CategoryDataSubCategory? = null

    /**
     * Stays true until the first showNewDealer call, so a cache hit stops the spinner only on the
     * very first display; on later loads the spinner keeps running until the network reply.
     */
    private var firstRequest = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dashboard_content, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments!!.run {
            dealerType = getString("dealerType")!!
            cityId = getString("cityId")!!
            categoryId = getString("categoryId")!!
            // newInstance stores a null subCategory as the JSON text null, which Gson parses back
            // to null.
            subCategory = Gson().fromJson(getString("subCategory"), CategoryDataSubCategory::class.java)
        }
        view?.findViewById<RecyclerView>(R.id.recycler)?.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = DashboardDealerAdapter(this@DashboardDealerFragment)
        }
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.apply {
            setOnRefreshListener {
                loadList(1)
            }
            setColorSchemeResources(R.color.colorAccent)
        }
        loadList(1)
    }

    override fun onResume() {
        super.onResume()
        // Only type SERVICE shows the sub-category bar in the parent DashboardFragment and swaps the
        // list icon for the map icon.
        if (dealerType == DealerInfoFragment.SERVICE) {
            val contentFragment = MainActivity.getContentFragment(activity!!)
            if (contentFragment is DashboardFragment) {
                contentFragment.view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.VISIBLE
                contentFragment.view?.findViewById<TextView>(R.id.tv_sub_category)
                        ?.setText(if (subCategory == null) getString(R.string.select_sub_category) else subCategory!!.name)
                DashboardFragment.postSubCat = subCategory
                contentFragment.view?.findViewById<View>(R.id.iv_service_list)?.visibility = View.GONE
                contentFragment.view?.findViewById<View>(R.id.iv_service_map)?.visibility = View.VISIBLE

                DashboardFragment.serviceList = true
            }
        }
    }

    /**
     * Loads one page: a position of 1 or less counts as a fresh load that shows the spinner and
     * replaces the list, while higher values append to it.
     */
    fun loadList(position: Int) {
        mJobMate.stopListening()
        if (position <= 1) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = true
        }

        // Show the cached first page while the request runs
        if (position <= 1) {
            // For example, category 5, page 1 and city 3 give dealer:5:<dealerType>:1:3; onDone
            // writes the same key, so the two strings must stay in step.
            val cacheKey = "dealer:$categoryId:$dealerType:$position:$cityId"
            val cacheData = DashboardFragment.cacheResult[cacheKey]
            if (cacheData != null) {
                showNewDealer((cacheData as CategoryDealerData), "$position", true)
            }
        }

        val adapter: DashboardDealerAdapter = view?.findViewById<RecyclerView>(R.id.recycler)?.adapter as DashboardDealerAdapter
        // True only while a later page loads; onDone, onFail and showNewDealer all reset it to
        // false.
        adapter.progressSecondPages = position > 1

        mJobMate.stopListening()
        mJobMate.execute(object : ShortJob<CategoryDealerData> {
            override fun execute(): CategoryDealerData? {
                // Only DEALER sends the page number; the service call filters by city and has no
                // page, so every position fetches the same service data.
                val response = if (dealerType == DealerInfoFragment.DEALER) {
                    App.api.categoryDealer(serviceId = categoryId, page = "$position")
                            .execute()
                } else {
                    App.api.categoryService(serviceId = categoryId, city_id = cityId)
                            .execute()
                }
                if (!response.isSuccessful) {
                    // An unsuccessful reply becomes an exception carrying the message parsed from
                    // the error body, so onFail can show it in a toast.
                    throw java.lang.RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                }
                return response.body()
            }
        }).done(object : Promise.OnDone<CategoryDealerData> {
            override fun onDone(data: CategoryDealerData?) {
                if (isAdded) {

                    adapter.progressSecondPages = false

                    // Cache the data
                    if (position <= 1) {
                        // Only the first page is cached, under the same key that the cache lookup
                        // above reads.
                        DashboardFragment.cacheResult["dealer:$categoryId:$dealerType:$position:$cityId"] = data as Any
                    }

                    showNewDealer(data!!, "$position", false)
                }
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                // The failure can arrive after the fragment is detached, as the result can.
                if (!isAdded) return

                e.printStackTrace()
                adapter.progressSecondPages = false
                try {
                    // Exceptions from refreshing the last row are logged and ignored.
                    adapter.notifyItemChanged(adapter.itemCount - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The empty text is shown only when nothing, not even a cached page, is on screen.
                if (adapter.items.isEmpty()) {
                    view?.findViewById<View>(R.id.tv_empty_text)?.visibility = View.VISIBLE
                }
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false

                // noInternet gets a retry block that reloads the same page, and for later pages
                // also removes the last position from callPositions and refreshes that row; the
                // toast is shown only when noInternet returns false.
                if (!noInternet(e) {
                            loadList(position)
                            if (position > 1) {
                                try {
                                    adapter.callPositions.remove(adapter.itemCount - 1)
                                    adapter.notifyItemChanged(adapter.itemCount - 1)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }) {
                    Toast.makeText(
                            activity ?: throw NullPointerException(), e.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Renders one page: page "1" clears callPositions, resets the paging counters and replaces the
     * items, and any other page appends. The spinner stops on the first call and on every network
     * result.
     */
    private fun showNewDealer(data: CategoryDealerData, pagePosition: String, fromCache: Boolean) {

        if (firstRequest || !fromCache) {
            firstRequest = false
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
        }

        // Each record becomes an item with favorite and autorize false and with null text fields
        // turned into empty strings; a null list yields no items, which shows the empty text.
        val dealerList =
                data.data?.map { DashboardDealerItem(it, it.hasPhone, false, it.id, it.logo ?: "", it.name ?: "", it.announce_count, it.description ?: "", it.address ?: "", false) }
                        ?: arrayListOf()

        if (dealerList.isEmpty()) {
            view?.findViewById<View>(R.id.tv_empty_text)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.tv_empty_text)?.visibility = View.GONE
        }

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        val adapter: DashboardDealerAdapter = recycler?.adapter as DashboardDealerAdapter

        adapter.progressSecondPages = false
        // Without a total count in meta, maxCount falls back to 1.
        adapter.maxCount = data.meta?.totalCount?.toInt() ?: 1
        adapter.currentPosition = adapter.position
        if (pagePosition == "1") {
            adapter.callPositions.clear()
            adapter.currentPosition = 1
            adapter.position = 1
            // When the new first page is shorter than the list on screen, for example 8 fetched
            // and 20 shown, the layout manager's views are removed before the items are replaced.
            if (adapter.items.size > dealerList.size) {
                recycler.layoutManager?.removeAllViews()
            }
            adapter.items.clear()
            adapter.items.addAll(dealerList)

        } else {
            adapter.items.addAll(dealerList)
        }
        // Posted so that notifyDataSetChanged runs in a later message of the view's queue, not
        // inside the current call.
        recycler.post(object : Runnable {
            override fun run() {
                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }

    companion object {

        /**
         * The arguments keep the fields, and onActivityCreated sets them from there, so a fragment
         * the system recreates has them too.
         */
        fun newInstance(dealerType: String, cityId: String, categoryId: String, subCategory: CategoryDataSubCategory? = null) : DashboardDealerFragment {
            val f = DashboardDealerFragment()
            f.arguments = Bundle().apply {
                putString("dealerType", dealerType)
                putString("cityId", cityId)
                putString("categoryId", categoryId)
                putString("subCategory", Gson().toJson(subCategory))
            }

            return f
        }
    }
}
