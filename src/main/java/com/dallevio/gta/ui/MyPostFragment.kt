/*
 * Shows a paged list of posts, grouped into category tabs, with delete, enable/disable, boost and
 * edit actions for each post. Startup runs requestCategory, and initTabs turns its result into
 * tabs. Selecting a tab resets paging and calls loadList, and showNewCars appends each page to
 * announces and pushes it into MyPostAdapter. The adapter drives further paging: it raises
 * position when it binds the last row, and callPosition keeps a given row position from requesting
 * a page twice until the list is reset. All network calls run as jobs on one JobMate, and the
 * companion keeps the categories, the boost list and the last tab id beyond a single fragment
 * instance.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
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
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.post_ads.BoostList
import com.dallevio.gta.bean.post_ads.PostInfo
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyHolder
import com.dallevio.gta.common.NumberFormatter
import com.dallevio.gta.ui.ads.AddAdsFragment
import com.dallevio.gta.ui.ads.AddAdsInfoFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uz.mold.dialog.Command
import uz.mold.dialog.Dialog
import uz.mold.dialog.DialogUtil
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class MyPostFragment : FilterFragment() {
    /**
     * Runs every network job of this screen; stopListening is called on it both when a tab changes
     * and when the view is destroyed.
     */
    internal val jobMate = JobMate()
    /**
     * Every post loaded for the current tab, page after page; only loadList(true) clears it, and
     * it is copied into the adapter after each page.
     */
    val announces = ArrayList<MyPostItem>()
    /**
     * Adapter positions that have already asked for the next page, so rebinding the same last row
     * after scrolling does not request that page again.
     */
    val callPosition = HashSet<Int>()
    /**
     * Page number sent to the server, starting at 1; it is raised before each follow-up load.
     */
    var position = 1
    /**
     * Page count from the last response's meta; it starts at 1, so only the first page is
     * requested until the server reports more.
     */
    var max = 1

    /**
     * State here outlives any one fragment: lastCategory lets a rebuilt view reselect the tab that
     * was showing, categoryDataList holds every category from the last request, and boostList is
     * fetched once and reused.
     */
    companion object {
        var lastCategory = ""
        fun newInstance(): MyPostFragment {
            // A new screen starts with no remembered tab, so initTabs selects none and the delayed
            // step falls back to the first tab.
            lastCategory = ""
            return MyPostFragment()
        }
        val categoryDataList = ArrayList<CategoryDataList>()
        var boostList: BoostList? = null
    }

    /**
     * Dialog for list loading only; onStop dismisses it, and job callbacks stop with the view.
     */
    internal val pd by lazy {
        ProgressDialog(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_request, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)

        view!!.findViewById<View>(R.id.ll_post_ads).setOnClickListener {
            MainActivity.addContent(activity!!, AddAdsFragment.newInstance())
        }

        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener { activity?.onBackPressed() }

        // Categories must arrive first: loadList returns early while categoryDataList is empty,
        // and it reads the category id from tabs built out of them.
        requestCategory()
    }

    /**
     * A non-successful response becomes an exception whose message is read from the error body
     * parsed as Register, so the fail branch can show it.
     */
    internal fun requestCategory() {
        jobMate.execute(object : ShortJob<CategoryData> {
            override fun execute(): CategoryData? {
                val response = App.api.category().execute()
                if (response.isSuccessful)
                    return response.body()
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
            }
        }).done {
            initTabs(it!!)
        }.fail {
            // The lambda given to noInternet repeats this request; when noInternet returns false,
            // the error message is shown as a toast instead.
            if (!noInternet(it) { requestCategory() })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initTabs(categoryData: CategoryData) {
        // The full list, service categories included, is kept in the companion; in this code it is
        // only checked for emptiness.
        categoryDataList.clear()
        categoryDataList.addAll(categoryData.data ?: emptyList())
        val tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)!!
        for (data in categoryData.data ?: emptyList()) {
            // Only categories whose isService is exactly false get a tab, so true and null are
            // both skipped. The tab whose id matches lastCategory is selected as it is added, so
            // returning to this view shows the same category.
            if (data.isService != false) continue
            val tab = tabLayout.newTab()
            tab.text = data.name
            // The tag carries the category id that loadList sends to the server.
            tab.tag = data.id
            tabLayout.addTab(tab, lastCategory == data.id)
        }
        val listener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Callbacks of jobs still running, such as the previous tab's page, are dropped
                // before the list is reset, so they cannot append to the new tab's list.
                jobMate.stopListening()
                loadList(true)
            }

        }
        val handle = Handler(Looper.getMainLooper())
        // Select the first tab when none is selected, then load the list for the current tab
        handle.postDelayed({
            var isSelected = false
            for (index in 0..tabLayout.tabCount)
                if (tabLayout.getTabAt(index)?.isSelected == true) {
                    isSelected = true
                    break
                }
            if (!isSelected)
                tabLayout.getTabAt(0)?.select()
            // Called directly so the first load happens even when the remembered tab was already
            // selected as it was added and no selection event fires.
            listener.onTabSelected(null)
        }, 500)
        tabLayout.removeOnTabSelectedListener(listener)
        // The listener is attached only after all tabs were added, so the selection made by addTab
        // does not start a load by itself.
        tabLayout.addOnTabSelectedListener(listener)
    }

    /**
     * Loads one page for the selected tab. With isInit true it first installs an empty adapter and
     * resets paging to page 1; with false it loads the page the adapter has already set in
     * position.
     */
    internal fun loadList(isInit: Boolean) {
        if (isInit) {
            val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler)
            recyclerView?.layoutManager = GridLayoutManager(activity!!, 1)
            recyclerView?.adapter = MyPostAdapter(this@MyPostFragment, ArrayList())
            announces.clear()
            callPosition.clear()
            max = 1
            position = max
        }
        // Nothing is requested once paging has passed the last known page or while categories are
        // missing; for example, max 3 and position 4 stops here.
        if (position > max || categoryDataList.isEmpty()) return
        var tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
        if (tabLayout == null)
            return

        // selectedTabPosition is -1 when no tab is selected; the first tab is used then. Tabs hold
        // only non-service categories, so the id comes from the tab's tag.
        var categoryId = tabLayout.getTabAt(if (tabLayout.selectedTabPosition == -1) 0 else tabLayout.selectedTabPosition)!!.tag as String
        // Remembered in the companion so initTabs can reselect this category when the view is
        // rebuilt.
        lastCategory = categoryId
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        // The same lazily created dialog is reused for every page load.
        pd.show()
        jobMate.execute(object : ShortJob<PostInfo> {
            override fun execute(): PostInfo? {
                val response = App.api.postInfo(cat_id = categoryId, page = "$position").execute()
                if (response.isSuccessful)
                    return response.body()
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            // The response may arrive after the fragment was detached, so rows are only added
            // while it is still added.
            if (isAdded)
                showNewCars(it!!)
        }.fail {
            pd.dismiss()
            // A retry repeats the load with the same isInit value, so a failed first page resets
            // the list again.
            if (!noInternet(it) { loadList(isInit) })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Takes max from meta.pageCount, maps each post to a MyPostItem and appends the result to
     * announces. Each main option becomes one line made of its group name and only the group's
     * first option, e.g. a group named Fuel whose first option is Petrol gives "Fuel: Petrol".
     */
    private fun showNewCars(data: PostInfo) {
        if (data.meta != null)
            max = data.meta.pageCount.toInt()
        val newCars = data.data?.map { item ->
            val description = item.mainOptions?.map { "${it.group.name}: ${it.group.options[0].name}" }
            // premium and special_offer are both filled from the post's special_offer, so premium
            // posts are exactly the special offers.
            MyPostItem(item.owner.hasPhone, item.id, item.name, item.price, item.getPhotos(), item.special_offer, item.viewed, item.status, item.colored_offer, item.special_offer,
                    description ?: emptyList())
        } ?: emptyList()
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler)
        announces.addAll(newCars)
        // Normally loadList(true) has already installed an adapter, so its own list is replaced by
        // all of announces 100 ms later on the main thread. Example: a second page of 20 posts
        // after 20 earlier ones leaves the adapter holding 40.
        if (recyclerView?.adapter is MyPostAdapter) {
            val adapter = recyclerView.adapter as MyPostAdapter
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                adapter.items.clear()
                adapter.items.addAll(announces)
                adapter.notifyDataSetChanged()
            }, 100)
        } else {
            // Without such an adapter, a new one is created around announces itself, so later
            // appends to announces are shared with it.
            recyclerView?.layoutManager = GridLayoutManager(activity!!, 1)
            recyclerView?.adapter = MyPostAdapter(this@MyPostFragment, announces)
        }
    }

    override fun onStop() {
        super.onStop()
        pd.dismiss()
    }

    /**
     * A delete, switch or boost still running at stop finishes while the screen is away: its
     * callbacks close its dialog and redraw the list. They stop with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        jobMate.stopListening()
    }

    /**
     * Deletes one post behind its own blocking dialog and runs callback on success; the adapter
     * passes loadList(true), so the list reloads from page 1.
     */
    internal fun postDelete(id: String, callback: () -> Unit) {
        val pd = ProgressDialog(activity!!)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object : ShortJob<String> {
            override fun execute(): String? {
                val response = App.api.postDelete(id = id).execute()
                if (response.isSuccessful)
                    return response.body()
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            callback.invoke()
        }.fail {
            pd.dismiss()
            if (!noInternet(it) { postDelete(id, callback) })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    internal fun postSwitch(id: String, curStatus: String, callback: () -> Unit) {
        val pd = ProgressDialog(activity!!)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()

        val rId = RequestBody.create(MediaType.parse("multipart/form-data"), id)
        // The opposite of curStatus is sent: "1" becomes "0", and any other value, "0" included,
        // becomes "1".
        val rSwitch = RequestBody.create(MediaType.parse("multipart/form-data"), if (curStatus == "1") "0" else "1")
        jobMate.execute(object : ShortJob<Void> {
            override fun execute(): Void? {
                val response = App.api.postSwitch(rId, rSwitch).execute()
                if (response.isSuccessful)
                    return response.body()
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            callback.invoke()
        }.fail {
            pd.dismiss()
            if (!noInternet(it) { postSwitch(id, curStatus, callback) })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests a boost by sending one multipart field named formKey with the value "1"; formKey is
     * the boost type chosen in showBoostDialog. On success, reloadCurrentUserInfo runs before
     * callback.
     */
    internal fun postBoost(id: String, formKey: String, callback: () -> Unit) {
        val pd = ProgressDialog(activity!!)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object : ShortJob<Void> {
            override fun execute(): Void? {
                val response = App.api.postBoost(id, mutableListOf(MultipartBody.Part.createFormData(formKey, "1"))).execute()
                if (response.isSuccessful)
                    return response.body()
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            reloadCurrentUserInfo()
            callback.invoke()
        }.fail {
            pd.dismiss()
            if (!noInternet(it) { postBoost(id, formKey, callback) })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works in two passes: when the companion has no boostList, it fetches one behind a dialog,
     * stores it and calls itself again; once a list is present, it shows a bottom sheet with one
     * option per boost.
     */
    internal fun showBoostDialog(item: MyPostItem) {
        if (boostList == null) {
            val pd = ProgressDialog(activity!!)
            pd.setMessage(getString(R.string.please_wait))
            pd.setCancelable(false)
            pd.show()

            jobMate.execute(object : ShortJob<BoostList?> {
                override fun execute(): BoostList? {
                    val response = App.api.boostList().execute()
                    if (response.isSuccessful)
                        return response.body()
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                }
            }).done {
                pd.dismiss()
                boostList = it
                // The second call takes the else branch as long as the response body was not null.
                showBoostDialog(item)
            }.fail {
                pd.dismiss()
                if (!noInternet(it) { showBoostDialog(item) })
                    Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
            }
        } else {
            val dialogBuilder = Dialog.bottomSheet()
                    .title(R.string.select_item)
            for (boost in boostList?.data!!) {
                // Each option's text is HTML built from the boost name, its duration in days and
                // its price passed through NumberFormatter.formatDecimal with ','.
                dialogBuilder.option(Html.fromHtml(getString(R.string.boost_info, boost.name, boost.duration_days, NumberFormatter.formatDecimal(',', boost.price))), Command {
                    // Choosing an option boosts this post with the boost's type as the form key
                    // and then reloads the list from page 1.
                    postBoost(item.id, boost.type) { this@MyPostFragment.loadList(true) }
                })
            }
            dialogBuilder.show(activity)
        }
    }

    /**
     * One row's display data; it is a plain class, so == between items compares identity, which
     * the adapter's last-row check relies on.
     */
    class MyPostItem(val hasPhone: Boolean, val id: String, val title: String, val price: String, val photos: List<String>,
                     val premium: Boolean, val viewer: String, val status: String,
                     val colored_offer: Boolean, val special_offer: Boolean, val othersDescription: List<String>)

    /**
     * Binds rows from items, a list kept apart from announces after loadList(true); every action
     * calls back into fragment, whose activity must be present while binding.
     */
    class MyPostAdapter(val fragment: MyPostFragment, val items: ArrayList<MyPostItem>) : RecyclerView.Adapter<MyHolder>() {

        override fun onCreateViewHolder(v: ViewGroup, p1: Int): MyHolder {
            val view = View.inflate(v.context, R.layout.my_request_item, null)
            return MyHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val itemView = holder.itemView
            val item = items[index]
            val activity = fragment.activity!!
            // Request the next page when the last item is bound and the server has more pages
            if (items[items.size - 1] == item && !fragment.callPosition.contains(holder.adapterPosition) && fragment.position < fragment.max) {
                // Example: with max 3, binding the last of 20 rows (position 19) records 19,
                // raises position to 2 and loads page 2; rebinding that row later does nothing,
                // and once page 3 is requested position equals max, so no more loads happen.
                fragment.callPosition.add(holder.adapterPosition)
                ++fragment.position
                fragment.loadList(false)
            }

            itemView.findViewById<TextView>(R.id.tv_title).text = item.title
            itemView.findViewById<TextView>(R.id.tv_price).text = item.price
            itemView.findViewById<TextView>(R.id.tv_viewer).text = item.viewer

            itemView.setOnClickListener {
                // Only enabled posts (status "1") open the details screen; tapping a disabled post
                // does nothing.
                if ("1" == item.status)
                    MainActivity.appendContent(activity, AdsInfoFragment.newInstance(item.id))
            }

            // Deletion asks for confirmation first and then reloads the list from page 1.
            itemView.findViewById<View>(R.id.iv_delete).setOnClickListener {
                Dialog.alert()
                        .title(R.string.remove_post)
                        .message(R.string.do_you_want_remove_post)
                        .negative(R.string.no, DialogUtil.NOOP)
                        .positive(R.string.yes_remove_post, Command { fragment.postDelete(item.id) { fragment.loadList(true) } })
                        .show(activity)
            }

            // Each row gets its own two-column grid of option lines, and taps on them act as taps
            // on the row.
            itemView.findViewById<RecyclerView>(R.id.rv_options).let {
                it.layoutManager = GridLayoutManager(activity, 2)
                it.adapter = MyPostFragment.OptionAdapter(itemView, item.othersDescription)
            }

            itemView.findViewById<View>(R.id.iv_status).setOnClickListener {
                // Title, message and button text depend on the current status, and the confirmed
                // action toggles it through postSwitch.
                val title = if ("1" == item.status) App.instance.getString(R.string.disable_post) else App.instance.getString(R.string.enable_post)
                val msg = if ("1" == item.status) App.instance.getString(R.string.you_want_disable_post) else App.instance.getString(R.string.you_want_enable_post)
                val positive = if ("1" == item.status) App.instance.getString(R.string.yes_disable) else App.instance.getString(R.string.yes_enable)

                Dialog.alert()
                        .title(title)
                        .message(msg)
                        .negative(R.string.no, DialogUtil.NOOP)
                        .positive(positive, Command { fragment.postSwitch(item.id, item.status) { fragment.loadList(true) } })
                        .show(activity)
            }
            // A red icon marks an enabled post.
            itemView.findViewById<ImageView>(R.id.iv_status).setImageResource(if ("1" == item.status) R.drawable.ic_power_red else R.drawable.ic_power_black)
            // The boost button is hidden only when the post is both colored and a special offer;
            // every other combination shows it.
            if (item.colored_offer && item.special_offer) {
                itemView.findViewById<View>(R.id.ll_advertise).visibility = View.GONE
            } else {
                itemView.findViewById<View>(R.id.ll_advertise).visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.ll_advertise).setOnClickListener {
                fragment.showBoostDialog(item)
            }

            itemView.findViewById<View>(R.id.iv_edit_post).setOnClickListener {
                MainActivity.addContent(activity, AddAdsInfoFragment.newInstance(null, item.id))
            }

            // Premium posts show their photos in a pager; other posts get a horizontal strip.
            if (item.premium) {
                itemView.findViewById<View>(R.id.view_pager).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.scroll_view).visibility = View.GONE
                itemView.findViewById<ViewPager>(R.id.view_pager).let {
                    // A negative page margin lets neighbouring pages overlap the current one.
                    it.pageMargin = -50
                    it.adapter = MyPageAdapter(itemView, item.photos)
                }
            } else {
                itemView.findViewById<View>(R.id.view_pager).visibility = View.GONE
                itemView.findViewById<View>(R.id.scroll_view).visibility = View.VISIBLE
                val llPhotos = itemView.findViewById<ViewGroup>(R.id.ll_photos)
                // Rows are recycled, so photos of the previously bound post are removed before
                // this post's photos are added.
                llPhotos.removeAllViews()
                item.photos.forEach {
                    val view = View.inflate(itemView.context, R.layout.dashboard_image, null)
                    llPhotos.addView(view)
                    // Tapping a photo behaves like tapping the row.
                    view.setOnClickListener { itemView.callOnClick() }
                    // Each photo path is appended to a fixed host prefix to form the URL that
                    // Picasso loads.
                    Picasso.get().load("http://images.example" + it).into(view.findViewById<ImageView>(R.id.image))
                }
            }
        }

    }

    /**
     * Shows option lines as plain text; the item layout's root must be a TextView for the cast in
     * onBindViewHolder, and taps are forwarded to rootView.
     */
    class OptionAdapter(val rootView: View, val items: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): RecyclerView.ViewHolder {
            val view = View.inflate(parent.context, R.layout.dashboard_options_item, null)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position]
            holder.itemView.setOnClickListener { rootView.callOnClick() }
        }

    }

    /**
     * Pager over photo paths where each page's view is its own key: instantiateItem returns the
     * view it added, isViewFromObject compares by identity, and destroyItem removes that view.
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
            val view = View.inflate(container.context, R.layout.dashboard_image_prem, null)
            // The URL uses the same host prefix as the photo strip in MyPostAdapter.
            Picasso.get().load("http://images.example" + items[position]).into(view.findViewById<ImageView>(R.id.image))
            view.setOnClickListener { rootView.callOnClick() }
            container.addView(view)
            return view
        }

    }

}
