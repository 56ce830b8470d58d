package com.dallevio.gta.ui.dashboard.announce

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryAnnounceData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.ui.DashboardFragment
import com.google.gson.Gson
import uz.mold.job.Promise
import uz.mold.job.ShortJob

/**
 * Shows one category's announcements as a paged list: page 1 is served from
 * DashboardFragment.cacheResult when present and always re-fetched, while later pages are appended
 * after the adapter asks for them through loadList.
 */
class DashboardContentFragment : MoldFragment() {
    /**
     * Only newInstance assigns these three fields, so reading them on an instance built any other
     * way throws UninitializedPropertyAccessException.
     */
    private lateinit var filter: MutableMap<String, String>
    private lateinit var categoryId: String
    private lateinit var type: String
    /**
     * Lets the very first showNewCars call stop the refresh spinner even when it shows cached
     * data, so the first screen never waits behind a spinner once something is visible.
     */
    private var firstRequest = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dashboard_content, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)

        // A span count of 1 makes the grid a single column.
        recycler?.layoutManager = GridLayoutManager(activity, 1)
        recycler?.adapter = DashboardAnnounceAdapter(this)

        val container = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        container?.setOnRefreshListener {
            loadList(1)
        }

        container?.setColorSchemeResources(R.color.colorAccent)
        loadList(1)

    }

    /**
     * Takes a 1-based page number: page 1 (or less) turns the spinner on, shows any cached copy at
     * once and replaces the list when the response arrives, while higher pages are appended.
     */
    fun loadList(index: Int) {
        mJobMate.stopListening()
        if (index <= 1) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = true
        }

        if (index <= 1) {
            val cacheResult = DashboardFragment.cacheResult
            // Keys combine category, type and page, e.g. category "5", type "new", page 1 gives
            // "announces:5:new:1"; every successful page is stored, but only page 1 is read back.
            val key = "announces:$categoryId:$type:$index"
            cacheResult[key]?.let {
                showNewCars(it as CategoryAnnounceData, index.toString(), true)
            }
        }
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        val adapter = recycler?.adapter as DashboardAnnounceAdapter

        // Set for pages after the first and cleared again on success, on failure and in
        // showNewCars.
        adapter.progressSecondPages = index > 1
        mJobMate.stopListening()
        mJobMate.execute(object : ShortJob<CategoryAnnounceData> {
            override fun execute(): CategoryAnnounceData? {
                // The map is the one handed to newInstance, so this overwrites the caller's "type"
                // entry with this fragment's type on every request.
                filter["type"] = type
                val response = App.api.categoryAnnounce(
                    serviceId = categoryId,
                    filter = filter,
                    page = index.toString()
                ).execute()
                // A successful response can still carry a null body, which onDone ignores, leaving
                // the spinner running.
                if (response.isSuccessful)
                    return response.body()
                else
                    throw RuntimeException(
                        Gson().fromJson(
                            response.errorBody()?.string(),
                            Register::class.java
                        ).message
                    )
            }
        }).done(object : Promise.OnDone<CategoryAnnounceData> {
            override fun onDone(data: CategoryAnnounceData?) {
                // The response can arrive after the fragment is detached; then nothing is cached
                // or shown.
                if (isAdded && data != null) {
                    adapter.progressSecondPages = false
                    val key = "announces:$categoryId:$type:$index"
                    DashboardFragment.cacheResult.put(key, data)

                    showNewCars(data, index.toString(), false)
                }
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                adapter.progressSecondPages = false
                try {
                    // Redraws the adapter's last row now that progressSecondPages is false.
                    adapter.notifyItemChanged(adapter.itemCount - 1)
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
                // The empty text appears only when nothing was shown before, so a failed later
                // page keeps the loaded items visible.
                if (adapter.items.isEmpty()) {
                    view?.findViewById<View>(R.id.tv_empty_text)?.visibility = View.VISIBLE
                }

                // Retry callback used when the failure was caused by a missing connection
                if (!noInternet(e) {
                        loadList(index)
                        if (index > 1) {
                            try {
                                adapter.callPositions.remove(adapter.itemCount - 1)
                                adapter.notifyItemChanged(adapter.itemCount - 1)
                            } catch (exc: Exception) {
                                exc.printStackTrace()
                            }
                        }
                    }) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
            }
        })
    }

    /**
     * position is the page number as text and cache marks data taken from cacheResult; page "1"
     * replaces the adapter's items, any other page appends to them.
     */
    private fun showNewCars(data: CategoryAnnounceData, position: String, cache: Boolean) {

        data.let {

            // Example: on first open with a cache hit the spinner stops at once; on a later
            // pull-to-refresh with a cache hit it keeps spinning until the network result arrives
            // with cache false.
            if (firstRequest || !cache)
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false

            firstRequest = false
            val newItems = it.data.map {

                // Holds the mileage first (when non-empty), then the first option name of each
                // main option group, in order.
                val othersDescription = ArrayList<String>()
                if (!TextUtils.isEmpty(it.mileage)) {
                    othersDescription.add(it.mileage)
                }

                othersDescription.addAll(it.mainOptions?.map {
                    it.group.options[0].name
                } ?: emptyList())
                AnnounceItem(
                    hasPhone = it.owner.hasPhone!!,
                    favoriteLoading = false,
                    id = it.id,
                    title = it.name ?: "",
                    price = it.price ?: "",
                    photos = it.getPhotos() ?: emptyList(),
                    lastVisit = (it.city ?: "") + ", " + (it.addedAt ?: ""),
                    premium = it.special_offer ?: false,
                    ownerName = it.owner?.name ?: "",
                    othersDescription = othersDescription,
                    integrations = emptyList(),
                    ownerId = it.owner?.id ?: ""
                )

            }


            val empty = view?.findViewById<View>(R.id.tv_empty_text)
            if (newItems.isEmpty()) {
                empty?.visibility = View.VISIBLE
            } else {
                empty?.visibility = View.GONE
            }
            val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
            val adapter = recycler?.adapter as DashboardAnnounceAdapter
            adapter.progressSecondPages = false

            // Page 1 resets callPositions and both position counters to 1 before its items replace
            // the old list; other pages keep the counters and only append.
            adapter.maxCount = it.meta.totalCount.toInt()
            adapter.currentPosition = adapter.position
            if (position == "1") {
                adapter.callPositions.clear()
                adapter.currentPosition = 1
                adapter.position = 1
                if (adapter.items.size > newItems.size) {
                    recycler.layoutManager?.removeAllViews()
                }

                adapter.items.clear()
                adapter.items.addAll(newItems)

            } else {
                adapter.items.addAll(newItems)
            }

            // Posting delays the full refresh until the RecyclerView's queued work runs on the
            // main thread, after the item list is already updated.
            recycler.post {
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the refresh indicator in case a load was still in progress when the fragment is
        // destroyed.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }

    companion object {
        /**
         * The filter map is stored by reference, so the caller and this fragment share it.
         */
        fun newInstance(
            filter: MutableMap<String, String>,
            categoryId: String,
            type: String
        ): DashboardContentFragment {
            val fragment = DashboardContentFragment()
            fragment.filter = filter
            fragment.categoryId = categoryId
            fragment.type = type
            return fragment
        }
    }
}
