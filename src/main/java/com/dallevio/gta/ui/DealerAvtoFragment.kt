/*
 * Shows one dealer's announces as a paged list, with a progress dialog while each page loads.
 * onActivityCreated resets the paging state and calls loadList. loadList first draws any cached
 * copy of the page, then fetches it through JobMate. Its done callback caches the response and
 * passes it to showNewCars, which turns it into DashboardItem rows and appends them to announces.
 * Binding the last row in DashboardAdapter raises position and calls loadList again, so scrolling
 * drives the paging. announces and cacheResult live in the companion, so every instance of the
 * fragment shares them.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.Util
import com.dallevio.gta.bean.CategoryAnnounceData
import com.dallevio.gta.bean.CategoryDealerList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class DealerAvtoFragment: FilterFragment() {
    var dealer: CategoryDealerList? = null

    val jobMate = JobMate()
    /**
     * Adapter positions that have already asked for the next page, so rebinding the same last row,
     * as notifyDataSetChanged does, never requests a page twice.
     */
    val callPosition = HashSet<Int>()
    /** One dialog for every page load, so a load whose callbacks are dropped leaves none behind. */
    private val pd by lazy { ProgressDialog(activity!!) }

    /**
     * Page number sent to the API, starting at 1. The adapter raises it before each further
     * loadList.
     */
    var position = 1
    /**
     * showNewCars sets this from meta.totalCount, so it holds a count of announces, not of pages.
     * Starting at 1 lets page 1 pass the position > max check before any response has arrived.
     */
    var max = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.dealer_avto, container, false)!!

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<View>(R.id.iv_backstack)?.apply {
            setOnClickListener { activity?.onBackPressed() }
        }

        view?.findViewById<TextView>(R.id.tv_title)?.apply {
            text = dealer?.name ?: getString(R.string.back_search_result)
        }

        // announces lives in the companion and may still hold rows from an earlier list. Clearing
        // it, with callPosition and the counters, makes the list start again from page 1.
        announces.clear()
        callPosition.clear()
        position = 1
        max = 1
        loadList()
    }

    override fun onDestroy() {
        super.onDestroy()
        jobMate.stopListening()
        pd.dismiss()
    }

    private fun loadList() {
        // Stops paging once the page number passes max. Before the first response only page 1 gets
        // through.
        if (position > max) return

        // Cache key: dealer id, category id and page number
        if (announces.isEmpty()) {
            // Read only when no rows are held, as for the first page after a reset. fromCache
            // makes showNewCars clear announces again after drawing, so the network copy that
            // follows replaces the cached rows instead of being appended to them.
            cacheResult["${dealer?.id ?: ""}:${DashboardFragment.categoryData?.id ?: ""}:$position"]?.let {
                showNewCars(it as CategoryAnnounceData, true)
            }
        }

        pd.setMessage(getString(R.string.please_wait))
        pd.show()

        jobMate.stopListening()
        jobMate.execute(object : ShortJob<CategoryAnnounceData?> {
            override fun execute(): CategoryAnnounceData? {
                App.api.categoryAnnounce(serviceId = DashboardFragment.categoryData?.id ?: "",
                        filter = mapOf("dealer" to dealer!!.id,
                                "currency" to Api.appCurrency), page = position.toString())
                        .execute()
                        .let { resp ->
                            when {
                                // A successful response with no body yields null, which done
                                // skips.
                                resp.isSuccessful -> return resp.body()
                                else -> {
                                    // The error body is parsed as a Register only to read its
                                    // message, which fail later shows as a toast.
                                    throw RuntimeException(Gson().fromJson(resp.errorBody()?.string(),
                                            Register::class.java).message)
                                }
                            }
                        }
            }
        })
                .done { data ->
                    pd.dismiss()
                    // The fragment may have been detached while the request ran, and getString and
                    // its views need it attached.
                    if (!isAdded) return@done
                    if (data != null) {
                        // Stored under the same dealer:category:page key that loadList reads, so
                        // the next visit to this page draws this copy first.
                        cacheResult["${dealer?.id ?: ""}:${DashboardFragment.categoryData?.id ?: ""}:$position"] = data
                        showNewCars(data, false)
                    }
                }
                .fail { e ->
                    pd.dismiss()
                    // A cached page on screen stays the list's page when its fresh copy fails. A
                    // retry drops it again, so the fresh copy replaces it.
                    val cached = announces.isEmpty()
                    (view?.findViewById<RecyclerView>(R.id.recycler)?.adapter as? DashboardAdapter)?.let { if (cached) announces.addAll(it.items) }
                    if (announces.isEmpty()) view?.findViewById<View>(R.id.tv_empty_text)?.apply { visibility = View.VISIBLE }
                    e.printStackTrace()
                    // The lambda reruns loadList for the same position. When noInternet returns
                    // false, the error text is shown as a toast instead.
                    if (!noInternet(e) { if (cached) announces.clear(); loadList() }) {
                        Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
    }

    private fun showNewCars(data: CategoryAnnounceData, fromCache: Boolean) {
        data.meta?.apply { max = this.totalCount.toInt() }
        // data.data must be non-null here. Each announce becomes one row: its place line is city
        // and date joined by ", ", and its description lines are the mileage when present, then
        // one line per main option.
        val list = data.data!!.map { announce ->
            DashboardItem(
                    announce.owner.hasPhone, false,
                    announce.id, announce.name ?: "",
                    announce.price ?: "",
                    announce.photos ?: emptyList(),
                    (announce.city ?: "") + ", " + (announce.addedAt ?: ""),
                    announce.special_offer == true,
                    announce.owner?.name ?: "",

                    mutableListOf<String>().also {
                        if (!TextUtils.isEmpty(announce.mileage)) {
                            it.add(getString(R.string.post_milleage) + ": " + announce.mileage)
                        }

                        // Each option line pairs the group name with only the first option in it.
                        // For example, a group Engine whose first option is Diesel gives "Engine:
                        // Diesel".
                        it.addAll(announce.mainOptions?.map { option ->
                            "${option.group!!.name}: ${option.group.options!![0].name}"
                        } ?: emptyList())
                    })
        }
        // The empty-state text follows only the list from this response.
        if (list.isEmpty()) {
            view?.findViewById<View>(R.id.tv_empty_text)?.apply { visibility = View.VISIBLE }
        } else {
            view?.findViewById<View>(R.id.tv_empty_text)?.apply { visibility = View.GONE }
        }
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        // Rows build up across pages. After two pages of 20, the adapter is handed 40 items.
        announces.addAll(list)
        (recycler?.adapter as? DashboardAdapter).let {
            if (it == null) {
                recycler?.also { rv ->
                    rv.layoutManager = GridLayoutManager(activity!!, 1)
                    rv.adapter = DashboardAdapter(this, ArrayList(announces))
                }
            } else {
                it.items.clear()
                it.items.addAll(ArrayList(announces))
                it.notifyDataSetChanged()
            }
        }
        // A cached page is drawn but not kept. announces stays empty, so the fresh copy of the
        // same page is not added as a duplicate.
        if(fromCache) {
            announces.clear()
        }
    }

    /**
     * Binds each row: it starts the next page load, shows the banner, favourite star, option lines
     * and photos, and wires the taps to open the announce or call the owner.
     */
    class DashboardAdapter(val fragment: DealerAvtoFragment,
                           val items: ArrayList<DashboardItem>) : RecyclerView.Adapter<DashboardHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(v: ViewGroup, p1: Int) = DashboardHolder(
                View.inflate(v.context, R.layout.dashboard_item, null))

        override fun onBindViewHolder(holder: DashboardHolder, index: Int) {
            val item = items[index]
            val activity = fragment.activity!!
            holder.itemView.apply {
                // Load the next page when the last item is bound
                items.apply {
                    // DashboardItem is a plain class, so this compares by reference. Example: with
                    // max 45, binding the last row at position 19 asks for the next page, but a
                    // last row at position 44 fails 44 < 44 and no page is asked for.
                    if (this[size - 1] == item
                            && !fragment.callPosition.contains(holder.adapterPosition)
                            && holder.adapterPosition < fragment.max - 1) {
                        fragment.callPosition.add(holder.adapterPosition)
                        fragment.position++
                        fragment.loadList()
                    }
                }

                val ivBanner = findViewById<ImageView>(R.id.iv_banner)

                // Every tenth row after the first, such as indices 10 and 20 but not 0, shows the
                // first banner entry. Other rows hide both banner views, since a recycled view may
                // still show one.
                if (index != 0 && index % 10 == 0 && DashboardFragment.bannerData?.data != null
                        && !DashboardFragment.bannerData!!.data!!.isEmpty()) {
                    ivBanner.visibility = View.VISIBLE
                    findViewById<View>(R.id.v_banner).visibility = View.VISIBLE
                    Picasso.get()
                            .load("http://autoportal.example" + DashboardFragment.bannerData!!.data!![0].image)
                            .into(ivBanner)
                    ivBanner
                            .setOnClickListener {
                                fragment.startActivity(Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://autoportal.example" + DashboardFragment.bannerData!!.data!![0].url)))
                            }
                } else {
                    findViewById<View>(R.id.v_banner).visibility = View.GONE
                    ivBanner.visibility = View.GONE
                }

                findViewById<TextView>(R.id.tv_title).text = item.title
                findViewById<TextView>(R.id.tv_price).text = item.price
                findViewById<TextView>(R.id.tv_last_visit).text = item.lastVisit
                findViewById<TextView>(R.id.tv_owner_name).text = item.ownerName
                if (DashboardFragment.favoriteIds.contains(item.id)) {
                    findViewById<ImageView>(R.id.iv_favorite).setImageResource(R.drawable.ic_star_filled)
                } else {
                    findViewById<ImageView>(R.id.iv_favorite).setImageDrawable(Util.changeDrawableColor(activity,
                            R.drawable.ic_star_filled, R.color.favorite_disable))
                }
                findViewById<ImageView>(R.id.iv_favorite).setOnClickListener {
                    when {
                        // favoriteAdd reports the item's new state: true adds the id to
                        // favoriteIds, false removes it.
                        Api.isAuth -> fragment.favoriteAdd(item.id) {
                            when {
                                it -> DashboardFragment.favoriteIds.add(item.id)
                                else -> DashboardFragment.favoriteIds.remove(item.id)
                            }
                            // Redraws every row, so every star showing this id matches
                            // favoriteIds.
                            notifyDataSetChanged()
                        }

                        else -> fragment.showAuthDialog()
                    }
                }
                setOnClickListener {
                    MainActivity.addContent(activity, AdsInfoFragment.newInstance(item.id))
                }

                findViewById<RecyclerView>(R.id.rv_options).apply {
                    layoutManager = GridLayoutManager(activity, 2)
                    // Passing holder.itemView lets a tap on an option line act as a tap on the
                    // whole row.
                    adapter = OptionAdapter(holder.itemView, item.othersDescription)
                }


                // Premium rows page their photos in a ViewPager and show the call bar when the
                // owner has a phone. Other rows show the photos in a scroll view with no call bar.
                if (item.premium) {
                    findViewById<View>(R.id.view_pager).visibility = View.VISIBLE
                    findViewById<View>(R.id.ll_call)?.visibility = when {
                        item.hasPhone -> View.VISIBLE
                        else -> View.GONE
                    }
                    findViewById<View>(R.id.scroll_view).visibility = View.GONE
                    findViewById<ViewPager>(R.id.view_pager).apply {
                        // A negative margin makes neighbouring photos overlap the current one.
                        pageMargin = -50

                        adapter = MyPageAdapter(holder.itemView, item.photos)
                    }
                } else {
                    findViewById<View>(R.id.view_pager).visibility = View.GONE
                    findViewById<View>(R.id.scroll_view).visibility = View.VISIBLE

                    findViewById<ViewGroup>(R.id.ll_photos).apply {
                        // A recycled row still holds the photo views of its previous item, so they
                        // are removed before this item's photos are added.
                        removeAllViews()

                        item.photos.forEach {
                            View.inflate(holder.itemView.context, R.layout.dashboard_image, null).apply {
                                addView(this)
                                setOnClickListener { holder.itemView.callOnClick() }

                                Picasso.get()
                                        .load("http://autoportal.example" + it)
                                        .into(findViewById<ImageView>(R.id.image))
                            }
                        }
                    }
                    findViewById<View>(R.id.ll_call)?.apply { visibility = View.GONE }
                }

                findViewById<View>(R.id.ll_call)?.apply {
                    setOnClickListener {
                        // The numbers returned by announceCall are stored on the item.
                        fragment.announceCall(item.id, item.ownerName) {
                            item.phoneNumbers = it
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists a row's description lines. The item layout's root must be a TextView for the cast
     * below, and every tap is forwarded to the row.
     */
    class OptionAdapter(val rootView: View,
                        val items: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
            holder.itemView.apply {
                (this as TextView).apply {
                    text = items[index]
                }
            }
            holder.itemView.setOnClickListener {
                rootView.callOnClick()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): RecyclerView.ViewHolder {
            val itemView = View.inflate(parent.context, R.layout.dashboard_options_item, null)!!
            return object : RecyclerView.ViewHolder(itemView) {
                val parentView = parent
            }
        }
    }

    class MyPageAdapter(val rootView: View,
                        val items: List<String>) : PagerAdapter() {
        /**
         * instantiateItem returns the page view itself as its key, so a page matches only its own
         * view.
         */
        override fun isViewFromObject(view: View, obj: Any) = view == obj
        override fun getCount() = items.size
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) =
                container.removeView(`object` as View)

        override fun instantiateItem(container: ViewGroup, index: Int): Any {
            val view = View.inflate(container.context, R.layout.dashboard_image_prem, null)
            Picasso.get()
                    .load("http://autoportal.example" + items[index])
                    .into(view.findViewById<ImageView>(R.id.image))
            view.setOnClickListener {
                rootView.callOnClick()
            }
            container.addView(view)
            return view
        }
    }

    /**
     * One row of the list. phoneNumbers stays null until a call lookup stores numbers in it.
     */
    class DashboardItem(
            val hasPhone: Boolean,
            var favorite: Boolean,
            val id: String,
            val title: String,
            val price: String,
            val photos: List<String>,
            val lastVisit: String,
            val premium: Boolean,
            val ownerName: String,
            val othersDescription: List<String>,
            var phoneNumbers: List<String>? = null
    )

    class DashboardHolder constructor(item: View) : RecyclerView.ViewHolder(item)

    companion object {
        fun newInstance(dealer: CategoryDealerList): DealerAvtoFragment {
            return DealerAvtoFragment().apply {
                this.dealer = dealer
            }
        }

        /**
         * Maps a "dealerId:categoryId:page" key to that page's CategoryAnnounceData and is shared
         * by all instances. A page seen before is drawn from here while its fresh copy loads.
         */
        val cacheResult = hashMapOf<String, Any>()
        /**
         * Rows of every page loaded since the last reset. Because it is shared, a new instance's
         * onActivityCreated also empties the list of any other instance.
         */
        val announces = arrayListOf<DashboardItem>()
    }
}
