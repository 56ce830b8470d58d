/*
 * Shows the user's favorite listings split into category tabs, loaded one page at a time.
 * onActivityCreated calls requestFavorite, whose single response builds the tabs in initTabs and
 * fills the first page through showNewCars. Picking a tab calls loadList(true), which starts over
 * at page 1. Binding the last row in FavoriteAdapter calls loadList(false) for the next page. The
 * fragment and its adapter share the paging counters (position, max), the accumulated rows in
 * announces and the callPosition set, while lastCategory in the companion keeps the chosen tab for
 * the next visit.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.favorite.FavoriteShow
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyHolder
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class FavoriteFragment : FilterFragment() {
    companion object {
        /**
         * Holds the tag of the last selected tab. An empty string matches the "all" tab, whose tag
         * is also empty. loadList sets it and requestFavorite reads it, so a new instance reopens
         * the same category.
         */
        var lastCategory = ""

        fun newInstance(): FavoriteFragment {
            return FavoriteFragment()
        }
    }

    /**
     * Runs every server request here. stopListening is called before each tab reload and again in
     * onStop.
     */
    private val jobMate = JobMate()
    /**
     * Rows from every page loaded so far for the current category. Adapters get copies of this
     * list.
     */
    val announces = ArrayList<FavoriteItem>()
    /**
     * Adapter positions that have already asked for the next page, so rebinding the same last row
     * does not request it twice.
     */
    val callPosition = HashSet<Int>()

    /**
     * Next page number to request, counting from 1. max is the page count from the last response's
     * meta, and loadList requests nothing once position is past it.
     */
    var position = 1
    var max = 1

    /**
     * Lazy, so the dialog is built on first use, when an activity is attached.
     */
    internal val pd by lazy { ProgressDialog(activity) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.favorite, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // context!! throws if the fragment is not attached at this point.
        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)

        requestFavorite()
    }

    internal fun requestFavorite() {
        // Always starts from page 1 of the remembered category, the tab initTabs selects. The one
        // response both builds the tabs and fills the first page of a list emptied here, as
        // coming back to this fragment keeps the rows loaded before.
        position = 1
        announces.clear()
        callPosition.clear()
        jobMate.execute(object : ShortJob<FavoriteShow?> {
            override fun execute(): FavoriteShow? {
                val response = App.api.favoriteShow(cat_id = lastCategory, page = position.toString()).execute()
                if (response.isSuccessful) {
                    return response.body()
                }

                // A failed response becomes an exception carrying the message parsed from the
                // error body, so the fail branch can show it. Gson returns null for a null body,
                // and the ?. then gives a null message.
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
            }
        }).done(object : Promise.OnDone<FavoriteShow?> {
            override fun onDone(show: FavoriteShow?) {
                // The response can arrive after the fragment is detached, and initTabs would then
                // fail on view!!.
                if (isAdded) {
                    initTabs(show!!)
                }
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                // Passes requestFavorite as the retry action. The message is shown as a toast only
                // when noInternet returns false.
                if (!noInternet(e, this@FavoriteFragment::requestFavorite)) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Adds an "all" tab plus one tab per filter category, tagged with its id, and selects the tab
     * matching lastCategory as it is added. The listener is attached only after the tabs exist, so
     * that selection does not start loadList. The page already in data is shown instead.
     */
    private fun initTabs(data: FavoriteShow) {
        val tabLayout = view!!.findViewById<TabLayout>(R.id.tab_layout)

        val allTab = tabLayout.newTab()
        allTab.setText(getString(R.string.all_favorite))
        allTab.tag = ""
        tabLayout.addTab(allTab, TextUtils.isEmpty(lastCategory))

        data.data?.filter_categories?.forEach {
            val tab = tabLayout.newTab()
            tab.setText(it.name)
            tab.tag = it.id
            tabLayout.addTab(tab, lastCategory == it.id)
        }

        val listener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            // Switching tabs throws away the loaded pages and starts the new category at page 1.
            override fun onTabSelected(tab: TabLayout.Tab) {
                jobMate.stopListening()
                loadList(true)
            }
        }

        tabLayout.removeOnTabSelectedListener(listener)
        tabLayout.addOnTabSelectedListener(listener)

        showNewCars(data)
    }

    /**
     * With clear set, puts an empty adapter on the list and resets paging before the request.
     * Without clear, it fetches page position for the same category and appends it. Every request
     * uses the selected tab's category.
     */
    internal fun loadList(clear: Boolean) {
        if (clear) {
            view?.findViewById<RecyclerView>(R.id.recycler)?.apply {
                layoutManager = GridLayoutManager(activity!!, 1)
            }?.adapter = FavoriteAdapter(this, ArrayList())

            announces.clear()
            callPosition.clear()
            position = 1
            max = 1
        }

        if (position > max) {
            return
        }

        val tabLayout = view!!.findViewById<TabLayout>(R.id.tab_layout)
        // The cast needs every tab tag to be a String, as set in initTabs.
        val categoryId = tabLayout.getTabAt(tabLayout.selectedTabPosition)!!.tag as String
        lastCategory = categoryId

        pd.setMessage(getString(R.string.please_wait))
        // Non-cancelable, so the screen stays blocked until done or fail dismisses it.
        pd.setCancelable(false)
        pd.show()

        jobMate.execute(object : ShortJob<FavoriteShow?> {
            override fun execute(): FavoriteShow? {
                // categoryId is captured before the job starts, while position is read when the
                // job runs.
                val response = App.api.favoriteShow(cat_id = categoryId, page = position.toString()).execute()
                if (response.isSuccessful) {
                    return response.body()
                }

                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done(object : Promise.OnDone<FavoriteShow?> {
            override fun onDone(show: FavoriteShow?) {
                pd.dismiss()
                if (isAdded) {
                    showNewCars(show!!)
                }
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                pd.dismiss()
                if (!noInternet(e, { loadList(clear) })) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Updates max, turns each product into a FavoriteItem and appends the results to announces.
     * Premium comes from special_offer, and the date line is city plus addedAt joined by a comma.
     */
    private fun showNewCars(data: FavoriteShow) {
        data.meta?.let {
            max = it.pageCount.toInt()
        }

        // Each option line is "group name: first option name", which requires every listed group
        // to have at least one option.
        val announceList = data.data?.products?.map { product ->
            FavoriteItem(
                    product.owner.hasPhone,
                    product.id, product.name, product.price, product.getPhotos(),
                    product.city + ", " + product.addedAt, product.special_offer, product.owner.name,
                    product.mainOptions?.map { option -> "${option.group.name}: ${option.group.options[0].name}" } ?: emptyList())
        } ?: emptyList()

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)

        announces.addAll(announceList)

        val adapter = recycler?.adapter
        // Later pages swap the adapter's contents for the whole accumulated list after 100 ms. For
        // example, 10 rows from page 1 plus 10 from page 2 leave the adapter holding all 20.
        if (adapter is FavoriteAdapter) {
            Handler(Looper.getMainLooper()).postDelayed({
                adapter.items.clear()
                adapter.items.addAll(announces)
                adapter.notifyDataSetChanged()
            }, 100)
        } else {
            recycler?.apply {
                layoutManager = GridLayoutManager(activity!!, 1)
            }?.adapter = FavoriteAdapter(this, ArrayList(announces))
        }
    }

    /**
     * Binds listing rows, starts paging from the last row, and relays favorite, call and detail
     * actions to the fragment.
     */
    class FavoriteAdapter(val fragment: FavoriteFragment, val items: ArrayList<FavoriteItem>) : RecyclerView.Adapter<MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, position: Int): MyHolder {
            return MyHolder(View.inflate(parent.context, R.layout.dashboard_item, null))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            val item = items[position]

            with(holder.itemView) {
                val activity = fragment.activity!!

                val ivBanner = findViewById<ImageView>(R.id.iv_banner)

                // Every tenth item shows the ad banner when one is loaded
                if (position != 0 && position % 10 == 0 && DashboardFragment.bannerData != null && DashboardFragment.bannerData!!.data != null) {
                    ivBanner.visibility = View.VISIBLE
                    findViewById<View>(R.id.v_banner).visibility = View.VISIBLE
                    // Always uses the first banner entry. The image path and the click URL are
                    // both appended to the same host.
                    Picasso.get().load("http://autoads.example${DashboardFragment.bannerData!!.data!![0].image}").into(ivBanner)

                    ivBanner.setOnClickListener {
                        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://autoads.example${DashboardFragment.bannerData!!.data!![0].url}")))
                    }
                } else {
                    findViewById<View>(R.id.v_banner).visibility = View.GONE
                    ivBanner.visibility = View.GONE
                }

                // Request the next page once the last item is bound
                if (items[items.size - 1] == item && !fragment.callPosition.contains(holder.adapterPosition) &&
                        fragment.position < fragment.max) {
                    // Example: with 20 rows, position 1 and max 3, binding index 19 records 19,
                    // moves position to 2 and fetches page 2.
                    fragment.callPosition.add(holder.adapterPosition)
                    fragment.position++
                    fragment.loadList(false)
                }

                findViewById<TextView>(R.id.tv_title).text = item.title
                findViewById<TextView>(R.id.tv_price).text = item.price
                findViewById<TextView>(R.id.tv_last_visit).text = item.lastVisit
                findViewById<TextView>(R.id.tv_owner_name).text = item.ownerName

                findViewById<ImageView>(R.id.iv_favorite).setImageResource(R.drawable.ic_star_filled)
                findViewById<ImageView>(R.id.iv_favorite).setOnClickListener {
                    // The callback's flag adds the id to the shared favoriteIds set or removes it.
                    // The current category is then reloaded from page 1.
                    fragment.favoriteAdd(item.id, {
                        if (it) {
                            DashboardFragment.favoriteIds.add(item.id)
                        } else {
                            DashboardFragment.favoriteIds.remove(item.id)
                        }
                        fragment.loadList(true)
                    })
                }

                setOnClickListener {
                    // Clicking the row opens the detail screen for this listing's id.
                    MainActivity.addContent(activity, AdsInfoFragment.newInstance(item.id))
                }

                findViewById<RecyclerView>(R.id.rv_options).apply {
                    layoutManager = GridLayoutManager(activity, 2)
                }.adapter = OptionAdapter(this, item.othersDescription)

                // Premium listings get the swipeable photo pager and always show the call button.
                // Other listings get a photo strip, with the call button shown only when the owner
                // has a phone.
                if (item.premium) {
                    findViewById<View>(R.id.view_pager).visibility = View.VISIBLE
                    findViewById<View>(R.id.ll_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.scroll_view).visibility = View.GONE

                    findViewById<ViewPager>(R.id.view_pager).apply {
                        // A negative page margin makes neighbouring pages overlap by 50 px.
                        pageMargin = -50
                    }.adapter = MyPageAdapter(this, item.photos)
                } else {
                    findViewById<View>(R.id.view_pager).visibility = View.GONE
                    findViewById<View>(R.id.scroll_view).visibility = View.VISIBLE

                    val viewGroup = findViewById<ViewGroup>(R.id.ll_photos)
                    // Recycled holders still carry the previous item's photos, so they are removed
                    // first.
                    viewGroup.removeAllViews()

                    item.photos.forEach {
                        val image = View.inflate(context, R.layout.dashboard_image, null)
                        viewGroup.addView(image)

                        image.setOnClickListener {
                            // Each photo forwards its click to the row, opening the details.
                            callOnClick()
                        }
                        Picasso.get().load("http://autoads.example$it").into(image.findViewById<ImageView>(R.id.image))
                    }
                    findViewById<View>(R.id.ll_call)?.visibility = if (item.hasPhone) View.VISIBLE else View.GONE
                }

                findViewById<View>(R.id.ll_call)?.setOnClickListener {
                    fragment.announceCall(item.id, item.ownerName) {
                        // Stores the numbers returned by announceCall on this item.
                        item.phoneNumbers = it
                    }
                }
            }
        }
    }

    /**
     * rootView is the listing row. Any option click is passed on to it.
     */
    class OptionAdapter(val rootView: View, val items: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(View.inflate(parent.context, R.layout.dashboard_options_item, null)) {}
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast requires dashboard_options_item's root to be a TextView.
            with(holder.itemView as TextView) {
                text = items[position]
            }
            holder.itemView.setOnClickListener {
                rootView.callOnClick()
            }
        }
    }

    /**
     * instantiateItem returns the page view itself as its key, which is what isViewFromObject
     * compares and destroyItem removes.
     */
    class MyPageAdapter(val rootView: View, val items: List<String>) : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflate = View.inflate(container.context, R.layout.dashboard_image_prem, null)
            Picasso.get().load("http://autoads.example${items[position]}").into(inflate.findViewById<ImageView>(R.id.image))
            inflate.setOnClickListener {
                rootView.callOnClick()
            }

            container.addView(inflate)
            return inflate
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops listening and closes the dialog so it does not remain on screen after leaving.
        jobMate.stopListening()
        pd.dismiss()
    }

    /**
     * phoneNumbers stays null until a call request fills it in.
     */
    class FavoriteItem(val hasPhone: Boolean, val id: String, val title: String, val price: String,
                       val photos: List<String>, val lastVisit: String, val premium: Boolean, val ownerName: String,
                       val othersDescription: List<String>, var phoneNumbers: List<String>? = null)
}
