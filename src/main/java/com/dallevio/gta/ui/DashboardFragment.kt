/*
 * Runs the main dashboard screen: a category panel, a row of type tabs and a child container whose
 * fragment is swapped to match the chosen category, tab, sub category, city and currency.
 * Selection state lives in the companion object, so it outlives a single fragment instance, and
 * newInstance resets only part of it. onActivityCreated wires the toolbar controls, starts
 * background loads for favourites and banners, and calls requestCategory, which feeds showResult.
 * showResult builds the per-category click handler that restyles the toolbar and rebuilds the
 * tabs. Every tab, sub category, city or currency change ends in showContent, which picks the
 * child fragment and hands it to replaceContent.
 */
package com.dallevio.gta.ui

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
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.AutoServiceYaMapFragment
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.BannerData
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.CategoryDataType
import com.dallevio.gta.bean.CityDataList
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.adapter.DashboardCategoryAdapter
import com.dallevio.gta.ui.dashboard.announce.DashboardContentFragment
import com.dallevio.gta.ui.dashboard.dealers.DashboardDealerFragment
import com.dallevio.gta.bean.intro.Register
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import uz.mold.dialog.CommandFacade
import uz.mold.dialog.Dialog
import uz.mold.job.JobApi
import uz.mold.job.ShortJob

class DashboardFragment : DashboardMainFragment() {

    /**
     * Time of the last back press that showed the exit prompt; zero means none has been shown yet.
     */
    var lastBackClick: Long = 0L
    /**
     * Exit prompt kept here so onBackPressed can cancel it when the screen is really left.
     */
    var toast: Toast? = null

    /**
     * Gives the base class the category last applied by the item click handler, or null before any
     * has been applied.
     */
    override fun cacheCategoryData(): CategoryDataList? {
        return categoryData
    }

    /**
     * Shared by all instances of this screen, so selection, caches and lists survive recreation of
     * the fragment.
     */
    companion object {
        var selectCity: CityDataList? = null
        val cityList = ArrayList<CityDataList>()
        /**
         * Cleared whenever the currency is switched, so entries here never outlive a currency
         * change.
         */
        val cacheResult = HashMap<String, Any>()
        var categoryData: CategoryDataList? = null
        var postSubCat: CategoryDataSubCategory? = null
        var mainCategory: CategoryData? = null
        /**
         * lastCategory, lastType and lastSubCategory hold the last shown category id, the tab slug
         * (or "dealer") and the sub category or category id. lastType decides which tab is
         * preselected when the tabs are rebuilt.
         */
        var lastCategory = ""
        var lastType = ""
        var lastSubCategory = ""
        var bannerData: BannerData? = null
        /**
         * True shows service results as a list and false shows them as a map; the list and map
         * buttons flip it.
         */
        var serviceList = true
        val favoriteIds = arrayListOf<String>()
        /**
         * Resets the selection, the tab memory and the list/map mode. It keeps the city, the city
         * list, cached results, the category tree, banners and favourites, so a new instance
         * reuses the loaded category tree without a request.
         */
        fun newInstance(): DashboardFragment {
            lastCategory = ""
            lastType = ""
            lastSubCategory = ""
            serviceList = true
            categoryData = null
            postSubCat = null
            return DashboardFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dashboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Toggles between the two currencies, and any value other than "uzs" becomes "uzs". Cached
        // results are dropped and the content is reloaded afterwards.
        view?.findViewById<View>(R.id.tv_main_currency)?.setOnClickListener {
            if ("uzs" == Api.appCurrency) {
                Api.appCurrency = "usd"
                (it as TextView).text = getString(R.string.usd)
            } else {
                Api.appCurrency = "uzs"
                (it as TextView).text = getString(R.string.uzs)
            }
            cacheResult.clear()
            showContent()
        }
        // Settings open only when Api.isAuth is true; otherwise the auth dialog is shown.
        view?.findViewById<View>(R.id.iv_settings)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.replaceContent(activity!!, SettingFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        // Favourite ids load in the background only when Api.isAuth is true. On success the shared
        // list is replaced, not merged.
        if (Api.isAuth) {
            JobApi.execute(ShortJob {
                val response = App.api.favoriteIds().execute()
                if (!response.isSuccessful) {
                    // A failed response becomes an exception carrying the message parsed from the
                    // error body, so the fail branch receives it. The banner and category requests
                    // use the same pattern.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                }
                response.body()
            }).done {
                favoriteIds.clear()
                favoriteIds.addAll(it?.data ?: emptyList())
                // The callback can arrive after the fragment is detached, so the list is refreshed
                // only while it is added.
                if (this.isAdded) {
                    view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()
                }
            }.fail { it.printStackTrace() }
        }

        // Sets the currency label to match the current value before any click.
        view?.findViewById<TextView>(R.id.tv_main_currency)?.text = if ("uzs" == Api.appCurrency) getString(R.string.uzs) else getString(R.string.usd)

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        recycler?.layoutManager = GridLayoutManager(activity!!, 1)

        // Categories are requested before the banner; when the banner arrives it only triggers a
        // list refresh.
        requestCategory()
        JobApi.execute(ShortJob {
            val response = App.api.banner().execute()
            if (!response.isSuccessful) {
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
            }
            response.body()
        }).always { success, r, e ->
            if (success) {
                // The banner is stored in the shared field, so later instances still see it.
                bannerData = r!!
                if (this.isAdded) {
                    recycler?.adapter?.notifyDataSetChanged()
                }
            } else {
                e.printStackTrace()
            }
        }
        // The dropdown toggles the category panel and always closes the filter panel. The icon is
        // chosen from the visibility before the toggle, so GONE gives the close icon for a panel
        // that is opening.
        view?.findViewById<View>(R.id.ll_category)?.setOnClickListener {
            view?.findViewById<View>(R.id.ll_filter_content)?.visibility = View.GONE
            val ll_category_content = view?.findViewById<View>(R.id.ll_category_content)
            view?.findViewById<ImageView>(R.id.dropdown_icon)?.setImageResource(when (ll_category_content?.visibility) {
                View.GONE -> R.drawable.ic_clear_black_24dp
                else -> R.drawable.ic_arrow_down_black
            })
            // Visible here means the panel is about to close, so service categories get their
            // white bars back. Opening it always turns the bars grey.
            if (ll_category_content?.visibility == View.VISIBLE) {
                if (categoryData?.isService == true) {
                    view?.findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                    view?.findViewById<View>(R.id.toolbar_footer)?.setBackgroundResource(R.drawable.bg_toolbar_footer_white)
                    activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.white)
                }
            } else {
                view?.findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.grey))
                view?.findViewById<View>(R.id.toolbar_footer)?.setBackgroundResource(R.drawable.bg_toolbar_footer)
                activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)
            }
            ll_category_content?.visibility = when (ll_category_content?.visibility) {
                View.VISIBLE -> View.GONE
                else -> View.VISIBLE
            }
        }

        // Tapping the open panel runs the same toggle, which closes it because it is visible.
        view?.findViewById<View>(R.id.ll_category_content)?.setOnClickListener {
            view?.findViewById<View>(R.id.ll_category)?.callOnClick()
        }
    }

    /**
     * Uses the cached category tree when there is one. Otherwise it fetches the tree on the
     * inherited mJobMate, caches it in mainCategory and then shows it.
     */
    private fun requestCategory() {
        if (mainCategory == null) {
            mJobMate.execute(ShortJob {
                val response = App.api.category().execute()
                if (!response.isSuccessful) {
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                }
                response.body()
            }).done {
                mainCategory = it
                showResult(it!!)
            }.fail {
                // noInternet receives a retry that calls requestCategory again; the error message
                // is toasted only when it returns false.
                if (!noInternet(it) { requestCategory() }) {
                    Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            showResult(mainCategory!!)
        }
    }

    /**
     * Back is handled in order: close the filter panel, pop a nested service screen, return to the
     * first category, then ask for a second press. Each handled step returns true. Only after all
     * of them, or when the list has no DashboardCategoryAdapter, does the press reach the base
     * class.
     */
    override fun onBackPressed(): Boolean {
        val adapter = view?.findViewById<RecyclerView>(R.id.rv_category_list)?.adapter
        if (adapter is DashboardCategoryAdapter) {
            val items = adapter.items
            val filterContent = view?.findViewById<View>(R.id.ll_filter_content)
            if (filterContent?.visibility == View.VISIBLE) {
                filterContent.visibility = View.GONE
                return true
            }
            // Service content is pushed with addToBackStack, so more than one entry means there is
            // a nested screen to pop; the last entry stays.
            if (categoryData?.isService == true && childFragmentManager.backStackEntryCount > 1) {
                childFragmentManager.popBackStack()
                return true
            }
            // From any category other than the first, back selects the first one through the same
            // click handler the list uses.
            if (items.isNotEmpty() && items[0].id != categoryData?.id) {
                adapter.clickListener(items[0])
                return true
            }
            // A second back press within two seconds leaves the screen.
            if (lastBackClick == 0L || System.currentTimeMillis() - lastBackClick > 2000) {
                // Example: a first press at 10000 ms shows the prompt. A press at 11500 ms is
                // within 2000 ms, so it skips this block and exits. A press at 12500 ms would show
                // the prompt again.
                toast = Toast.makeText(activity!!, R.string.press_again_to_exit, Toast.LENGTH_SHORT)
                toast?.show()
                lastBackClick = System.currentTimeMillis()
                return true
            }
        }
        // Leaving the screen removes an exit prompt that is still visible.
        toast?.cancel()
        return super.onBackPressed()
    }

    /**
     * Builds the category list and the click handler that applies a category. The list/map buttons
     * reuse that handler, and onBackPressed reaches it through the adapter. The method ends by
     * applying the remembered category, or the first one.
     */
    private fun showResult(data: CategoryData) {
        data.let { category ->

            val mTabSelectListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
                // Time of the last accepted call. A real tab selection always loads content, while
                // the delayed call with null loads only on the first call or within 100 ms of the
                // previous one.
                var lastCallTime = 0L

                override fun onTabReselected(p0: TabLayout.Tab?) {
                }

                override fun onTabUnselected(p0: TabLayout.Tab?) {
                }

                // Runs showContent, which reads the selected tab itself rather than using the tab
                // passed in.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (lastCallTime == 0L || System.currentTimeMillis() - lastCallTime < 100 || tab != null) {
                        lastCallTime = System.currentTimeMillis()
                        showContent()
                    }
                }
            }

            // Applying a category clears the sub category and city only when the id changes. It
            // restyles the toolbar (white for services, grey otherwise), shows the city picker in
            // place of currency and filter for services, rebuilds the tabs and then loads content.
            // The tab listener is attached after the tabs are added, so their selection does not
            // fire it. The delayed call fills that gap, and removing the listener first keeps this
            // instance registered only once.
            view?.findViewById<TabLayout>(R.id.tl_types)?.let { tlTypes ->
                val onItemClickListener: (CategoryDataList) -> Unit = { item ->
                    val isChangeCategory = item.id != lastCategory
                    if (isChangeCategory) {
                        // Sub category and city belong to one category, so they reset here;
                        // applying the same category again keeps them.
                        postSubCat = null
                        selectCity = null
                    }
                    categoryData = item
                    lastCategory = item.id
                    val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
                    val toolbarFooter = view?.findViewById<View>(R.id.toolbar_footer)!!

                    view?.findViewById<TextView>(R.id.tv_category)?.text = item.name
                    if (item.isService!!) {
                        toolbar?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                        toolbarFooter.setBackgroundResource(R.drawable.bg_toolbar_footer_white)
                        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.white)
                    } else {
                        toolbar?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.grey))
                        toolbarFooter.setBackgroundResource(R.drawable.bg_toolbar_footer)
                        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)
                    }
                    view?.findViewById<View>(R.id.ll_category_content)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.dropdown_icon)?.setImageResource(R.drawable.ic_arrow_down_black)

                    val showCurrency = if (item.isService == true) View.GONE else View.VISIBLE
                    val showCity = if (item.isService == true) View.VISIBLE else View.GONE

                    view?.findViewById<View>(R.id.tv_main_currency)?.visibility = showCurrency
                    view?.findViewById<View>(R.id.iv_filter)?.visibility = showCurrency
                    view?.findViewById<View>(R.id.tv_city)?.visibility = showCity

                    clearFilter(true)

                    view?.findViewById<TextView>(R.id.tv_sub_category)?.text = when {
                        null == postSubCat -> getString(R.string.select_sub_category)
                        else -> postSubCat!!.name
                    }

                    view?.findViewById<View>(R.id.tv_sub_category)?.setOnClickListener {
                        // Picking a sub category stores it, updates the label and reloads content.
                        val subCategoryClick: (CategoryDataSubCategory) -> Unit = { s ->
                            postSubCat = s
                            view?.findViewById<TextView>(R.id.tv_sub_category)?.text = when {
                                null == postSubCat -> getString(R.string.select_sub_category)
                                else -> postSubCat!!.name
                            }
                            showContent()
                        }
                        // For services, the picker replaces the dashboard content on the back
                        // stack with the strip hidden. Otherwise it opens over the whole activity.
                        if (categoryData?.isService == true) {
                            view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.GONE
                            replaceContent(SubCategoryFragment.newInstance(categoryData!!, postSubCat, false, subCategoryClick), true)
                        } else {
                            MainActivity.appendContent(activity!!, SubCategoryFragment.newInstance(categoryData!!, postSubCat, callback = subCategoryClick))
                        }
                    }

                    view!!.findViewById<TextView>(R.id.tv_city)?.text = when {
                        null != selectCity -> selectCity?.name
                        else -> getString(R.string.select_city)
                    }

                    view!!.findViewById<View>(R.id.tv_city)?.setOnClickListener {
                        // Shows the cities after a leading "all" entry that has no id. Choosing
                        // that entry restores the prompt text instead of a name, and any choice
                        // reloads content.
                        val showCity: () -> Unit = {
                            val list = listOf(CityDataList("", getString(R.string.select_all), "", "")) + cityList
                            Dialog.popup(it, list, object : CommandFacade<CityDataList> {
                                override fun getIcon(city: CityDataList) = R.drawable.ic_location_black
                                override fun getName(city: CityDataList) = city.name
                                override fun apply(city: CityDataList) {
                                    App.playSound()
                                    selectCity = city
                                    (it as TextView).text = when {
                                        !TextUtils.isEmpty(selectCity?.id) -> selectCity?.name
                                        else -> getString(R.string.select_city)
                                    }
                                    showContent()
                                }
                            })
                        }

                        // Cities are loaded once into the shared list. If the loaded list is
                        // empty, the city control is hidden instead of showing an empty popup.
                        if (cityList.isEmpty()) {
                            loadCity { data ->
                                cityList.clear()
                                cityList.addAll(data)
                                if (cityList.isEmpty()) {
                                    it.visibility = View.GONE
                                } else {
                                    showCity()
                                }
                            }
                        } else {
                            showCity()
                        }
                    }

                    view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.VISIBLE

                    if (item.isService == true) {
                        view?.findViewById<View>(R.id.tv_city)?.visibility = View.VISIBLE
                        // Once a sub category is chosen, the button for the mode not on screen is
                        // visible: list mode shows the map button and map mode shows the list
                        // button.
                        view!!.findViewById<View>(R.id.iv_service_list).visibility = if (postSubCat != null && !serviceList) View.VISIBLE else View.GONE
                        view!!.findViewById<View>(R.id.iv_service_map).visibility = if (postSubCat != null && serviceList) View.VISIBLE else View.GONE
                    } else {
                        view?.findViewById<View>(R.id.tv_city)?.visibility = View.GONE
                        view!!.findViewById<View>(R.id.iv_service_list).visibility = View.GONE
                        view!!.findViewById<View>(R.id.iv_service_map).visibility = View.GONE
                    }
                    tlTypes.removeAllTabs()
                    tlTypes.visibility = if (item.isService == true) View.GONE else View.VISIBLE
                    toolbarFooter.visibility = if (view?.findViewById<View>(R.id.tl_types)?.visibility!! == View.GONE) View.VISIBLE else View.GONE
                    val allTab = tlTypes.newTab()
                    allTab.text = getString(R.string.all_announcement)
                    allTab.tag = "all"
                    tlTypes.addTab(allTab, true)
                    item.types?.forEach { type ->
                        val tab = tlTypes.newTab()
                        tab.text = type.name
                        tab.tag = type
                        // A type tab is selected when its slug equals lastType. Each selecting
                        // addTab moves the selection, so the "all" tab stays selected only if no
                        // later tab matches. Example: a lastType of "dealer" ends with the dealer
                        // tab selected.
                        tlTypes.addTab(tab, lastType == type.slug)
                    }

                    val fromDealers = tlTypes.newTab()
                    fromDealers.text = getString(R.string.from_dealers)
                    fromDealers.tag = "dealer"
                    tlTypes.addTab(fromDealers, lastType == fromDealers.tag)

                    view!!.findViewById<View>(R.id.tv_sub_category).visibility = if (item.subCats.isNullOrEmpty()) View.GONE else View.VISIBLE

                    // Load content for the selected tab after a short delay.
                    Handler(Looper.getMainLooper()).postDelayed({ mTabSelectListener.onTabSelected(null) }, 100)
                    tlTypes.removeOnTabSelectedListener(mTabSelectListener)
                    tlTypes.addOnTabSelectedListener(mTabSelectListener)
                }

                val iv_service_list = view!!.findViewById<View>(R.id.iv_service_list)
                val iv_service_map = view!!.findViewById<View>(R.id.iv_service_map)
                // The list and map buttons set the mode and reapply the current category. The id
                // is unchanged, so the sub category and city are kept, and the rebuilt screen
                // loads in the new mode.
                iv_service_list.setOnClickListener {
                    serviceList = true
                    onItemClickListener(categoryData!!)
                }
                iv_service_map.setOnClickListener {
                    serviceList = false
                    onItemClickListener(categoryData!!)
                }

                val rvCategory = view!!.findViewById<RecyclerView>(R.id.rv_category_list)
                val layoutManager = LinearLayoutManager(context)

                rvCategory.setHasFixedSize(true)
                // When category.data is null the list is empty and no category is applied.
                rvCategory.adapter = DashboardCategoryAdapter(category.data ?: emptyList(), onItemClickListener)
                rvCategory.layoutManager = layoutManager
                if ((category.data?.size ?: 0) > 0) {
                    // Reapplies the category chosen earlier, matched by id, or the first one when
                    // nothing matches.
                    val selectCategory = category.data!!.firstOrNull { it.id == (categoryData?.id ?: "") }
                    onItemClickListener.invoke(selectCategory ?: category.data!![0])
                }

                // The filter button opens the filter through iv_filter's own click handler and
                // then reloads content.
                view?.findViewById<View>(R.id.btn_show_filter)?.setOnClickListener {
                    view?.findViewById<View>(R.id.iv_filter)?.callOnClick()
                    showContent()
                }
            }
        }
    }

    /**
     * Chooses the child fragment from the selected tab and the shared selection. The dealer tab
     * shows dealers; a service category shows a sub category picker, a list or a map; other
     * categories show announcements filtered by getFilter, sub category and type slug.
     * categoryData must already be set.
     */
    fun showContent() {
        view?.findViewById<TabLayout>(R.id.tl_types)?.let { tlTypes ->
            // Tabs exist only after onItemClickListener has run for some category; until then
            // selectedTabPosition is -1, getTabAt returns null and there is nothing to show.
            val tag = tlTypes.getTabAt(tlTypes.selectedTabPosition)?.tag ?: return
            // The dealer tab is tagged with a string. It hides the filter and the sub category
            // strip and lists dealers for the whole category.
            if (tag is String && "dealer" == tag) {
                view?.findViewById<View>(R.id.iv_filter)?.visibility = View.GONE
                view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.GONE
                lastType = tag
                replaceContent(DashboardDealerFragment.newInstance(DealerInfoFragment.DEALER, "", categoryData!!.id))
                return
            }
            // The "all" tab has a string tag, so it gives no slug, while type tabs give their own
            // slug.
            val slug = if (tag is CategoryDataType) tag.slug else ""
            lastType = slug
            // The sub category id takes precedence over the category id; with no sub category
            // chosen, the whole category is queried.
            val subCategory = (postSubCat?.id ?: categoryData!!.id)
            val subCategoryIcon = (postSubCat?.icon ?: categoryData?.icon)
            lastSubCategory = subCategory

            if (categoryData?.isService == true) {
                view?.findViewById<View>(R.id.iv_filter)?.visibility = View.GONE
                // Without a sub category, a service shows the picker in place of the content. Its
                // callback stores the pick, shows the strip and mode buttons and calls showContent
                // again, which then takes the list or map branch. Example: picking s with
                // serviceList true opens the service list for s.id on the back stack.
                if (null == postSubCat) {
                    view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.GONE

                    replaceContent(SubCategoryFragment.newInstance(categoryData!!, postSubCat, false, { s ->
                        postSubCat = s
                        view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.VISIBLE
                        view?.findViewById<View>(R.id.fl_service_category)?.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.tv_sub_category)?.text = when {
                            null == postSubCat -> getString(R.string.select_sub_category)
                            else -> postSubCat!!.name
                        }
                        view!!.findViewById<View>(R.id.iv_service_list).visibility = if (postSubCat != null && !serviceList) View.VISIBLE else View.GONE
                        view!!.findViewById<View>(R.id.iv_service_map).visibility = if (postSubCat != null && serviceList) View.VISIBLE else View.GONE
                        showContent()
                    }))
                } else {
                    view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.VISIBLE
                    if (serviceList) {
                        view?.findViewById<View>(R.id.tv_city)?.visibility = View.VISIBLE
                        // With no city chosen, the list is requested without a city id.
                        val city = selectCity?.id ?: ""
                        replaceContent(DashboardDealerFragment.newInstance(DealerInfoFragment.SERVICE, city, subCategory, postSubCat), true)
                    } else {
                        view?.findViewById<View>(R.id.tv_city)?.visibility = View.GONE
                        // The map gets the sub category id and icon, falling back to the
                        // category's own when no sub category is set.
                        replaceContent(AutoServiceYaMapFragment.newInstance(subCategory, subCategoryIcon, postSubCat), true)
                    }
                }

            } else {
                view?.findViewById<View>(R.id.hsv_sub_category)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.iv_filter)?.visibility = View.VISIBLE
                // Non-service content is not added to the back stack, so it clears any service
                // screens left on it.
                replaceContent(DashboardContentFragment.newInstance(getFilter(), subCategory, slug))
            }
        }
    }

    /**
     * Swaps the dashboard's child content and hides the keyboard first. Without addToBackStack,
     * every back stack entry is popped, so the new fragment starts a fresh stack. With it, entries
     * pile up for onBackPressed to pop.
     */
    fun replaceContent(fragment: MoldFragment, addToBackStack: Boolean = false) {
        MainActivity.hideSoftKeyboard(activity!!)
        val fm = childFragmentManager
        println("Fragment BackStack: ${fm.backStackEntryCount}")
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, before the new
        // transaction is built.
        if (!addToBackStack && fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val ft = fm.beginTransaction()
        ft.replace(R.id.ll_dashboard_content, fragment)
        if (addToBackStack) ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * Works like replaceContent but adds the fragment over the current one, which stays in the
     * container underneath.
     */
    private fun appendContent(fragment: MoldFragment, addToBackStack: Boolean = false) {
        MainActivity.hideSoftKeyboard(activity!!)
        val fm = childFragmentManager
        if (!addToBackStack && fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val ft = fm.beginTransaction()
        ft.add(R.id.ll_dashboard_content, fragment)
        if (addToBackStack) ft.addToBackStack(null)
        ft.commit()
    }

}
