/*
 * Builds and runs the search-filter panel for a listing screen: it inflates one row per filter
 * (city, brand, model, price, mileage, photo, sort, server-defined option groups), keeps the
 * user's choices in fields, and turns them into query parameters. Brand, lineup and option data
 * are loaded through the shared JobMate `jm` while a progress dialog blocks input, and each load
 * ends by calling reloadFilter, which rebuilds every row from the current state. Choice changes
 * call requestFilterResultNumber, which sends getFilter plus the selected tab's type through the
 * separate `jmFilter` to fetch a result count. Subclasses supply the category through
 * cacheCategoryData, and the count refresh inside reloadFilter runs only when the instance is a
 * DashboardFragment.
 */
package com.dallevio.gta.common

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.CategoryDataType
import com.dallevio.gta.bean.CityDataList
import com.dallevio.gta.bean.filter.FilterBrand
import com.dallevio.gta.bean.filter.FilterBrandList
import com.dallevio.gta.bean.filter.FilterLineup
import com.dallevio.gta.bean.filter.FilterLineupList
import com.dallevio.gta.bean.filter.FilterOption
import com.dallevio.gta.bean.filter.FilterOptionItem
import com.dallevio.gta.bean.filter.FilterOptionList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.NotificationFragment
import com.dallevio.gta.ui.adapter.BrandPickerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.util.IdentityHashMap
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

/**
 * Base fragment whose loaded filter data and current selections are plain fields that are read
 * each time the panel's views are rebuilt.
 */
open class FilterFragment : MoldFragment() {
    /**
     * filterBrand, filterModel and filterOptions hold server data; they stay null until loaded and
     * are reset only by clearFilter(true).
     */
    var filterModel: FilterLineup? = null
    var filterOptions: FilterOption? = null
    var modelSelect: FilterLineupList? = null
    val cityList = arrayListOf<CityDataList>()
    /**
     * Maps a "select" group's group_id to the single item chosen for it.
     */
    var optionSelect = hashMapOf<String, FilterOptionItem>()
    /**
     * Maps a "checkbox" group's group_id to a map from option id to each ticked item, so one group
     * can contribute several values.
     */
    private var optionCheckbox = hashMapOf<String, HashMap<String, FilterOptionItem>>()
    /**
     * The range, sort, photo and city fields start as "" and clearFilter sets them to null;
     * getFilter treats both the same and leaves the key out.
     */
    private var kmStart: String? = ""
    private var kmEnd: String? = ""
    private var priceStart: String? = ""
    private var priceEnd: String? = ""
    var sortSelect: String? = ""
    var sortTypeSelect: String? = ""
    private var hasPhoto: String? = ""
    var selectCity_id: String? = ""
    private var brandSelect: FilterBrandList? = null
    private var filterBrand: FilterBrand? = null
    /**
     * Count text shown at once when the panel is rebuilt, before the fresh count arrives.
     */
    var lastTotalCount = "0"
    private val jm = JobMate()
    private val jmFilter = JobMate()
    /**
     * Created on first use from the attached activity, so the first load must run while the
     * fragment is attached.
     */
    private val pd by lazy { ProgressDialog(activity!!) }
    /**
     * Clears every user selection; with full=true it also drops the loaded brand, lineup and
     * option data, so the next panel opening fetches brands and options again.
     */
    fun clearFilter(full: Boolean = false) {
        if (full) {
            filterBrand = null
            filterModel = null
            filterOptions = null
        }
        brandSelect = null
        modelSelect = null
        optionSelect.clear()
        optionCheckbox.clear()
        kmStart = null
        kmEnd = null
        priceStart = null
        priceEnd = null
        sortSelect = null
        sortTypeSelect = null
        hasPhoto = null
        selectCity_id = null
    }

    /**
     * Base version returns null, which makes the loaders send an empty category_id and makes
     * reloadFilter treat the category as neither service nor special.
     */
    open fun cacheCategoryData(): CategoryDataList? {
        return null
    }

    /**
     * Produces the query map for the listing and count requests, adding a key only for choices
     * that are set, plus the currency on every call.
     */
    fun getFilter(): MutableMap<String, String> {
        // Keys are compared by identity, so every chosen option gets an entry of its own under a
        // new "filters[]" string, and Retrofit sends one "filters[]" parameter per entry. Example:
        // selects color→5 and fuel→2 give filters[]=color_5&filters[]=fuel_2.
        val hashMap: MutableMap<String, String> = IdentityHashMap()
        brandSelect?.let {
            hashMap["brands[]"] = it.id
        }
        modelSelect?.let {
            hashMap["lineups[]"] = it.id
        }
        optionSelect.keys.forEach { s ->
            hashMap[String("filters[]".toCharArray())] = "${s}_${optionSelect[s]!!.id}"
        }
        // A checkbox group with no ticked items adds nothing, including the empty maps that
        // viewOptionsCheckBox creates.
        optionCheckbox.keys.forEach { key ->
            optionCheckbox[key]!!.values.forEach { filterOptionItem ->
                hashMap[String("filters[]".toCharArray())] = "${key}_${filterOptionItem.id}"
            }
        }
        // TextUtils.isEmpty is true for both null and "", so neither a cleared nor an untouched
        // field adds a parameter.
        if (!TextUtils.isEmpty(kmStart)) {
            hashMap["kmstart"] = kmStart ?: ""
        }
        if (!TextUtils.isEmpty(kmEnd)) {
            hashMap["kmend"] = kmEnd ?: ""
        }
        // The price bounds go into one value and an unset side stays blank: start "100" with no
        // end gives price_range=100:, no start with end "500" gives :500.
        if (!TextUtils.isEmpty(priceStart) || !TextUtils.isEmpty(priceEnd)) {
            val startPrice = if (TextUtils.isEmpty(priceStart)) "" else priceStart!!
            val endPrice = if (TextUtils.isEmpty(priceEnd)) "" else priceEnd!!
            hashMap["price_range"] = "$startPrice:$endPrice"
        }
        if (!TextUtils.isEmpty(sortSelect)) {
            hashMap["s"] = sortSelect ?: ""
        }
        if (!TextUtils.isEmpty(sortTypeSelect)) {
            hashMap["sd"] = sortTypeSelect ?: ""
        }
        if (!TextUtils.isEmpty(hasPhoto)) {
            hashMap["photo"] = hasPhoto ?: ""
        }
        if (!TextUtils.isEmpty(selectCity_id)) {
            hashMap["city_id"] = selectCity_id ?: ""
        }
        hashMap["currency"] = Api.appCurrency
        return hashMap
    }

    /**
     * Wires the toolbar icons once the activity exists; each handler looks its views up again when
     * it runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.iv_menu)?.setOnClickListener {
            MainActivity.openDrawer(activity!!)
        }
        view?.findViewById<View>(R.id.iv_notification)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.addContent(activity!!, NotificationFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        view?.findViewById<View>(R.id.iv_search)?.setOnClickListener {
            view?.findViewById<View>(R.id.ll_search_content)?.apply {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        view?.findViewById<View>(R.id.iv_filter)?.setOnClickListener {
            view?.findViewById<View>(R.id.ll_filter_content)?.apply {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
                // Opening the panel rebuilds it right away from what is already loaded, then
                // fetches brands and options only if they are still null; each fetch rebuilds it
                // again when done.
                if (visibility == View.VISIBLE) {
                    reloadFilter()
                    if (filterBrand == null)
                        loadBrand()
                    if (filterOptions == null)
                        loadOptions()
                }
            }
        }
        // Tapping the backdrop reuses the filter icon's handler, which hides the panel because it
        // is visible.
        view?.findViewById<View>(R.id.ll_filter_bgr)?.setOnClickListener {
            activity?.findViewById<View>(R.id.iv_filter)?.callOnClick()
        }
        // Cancel resets selections but keeps loaded data, then triggers the show-filter button's
        // handler.
        view?.findViewById<View>(R.id.iv_cancel)?.setOnClickListener {
            clearFilter()
            activity?.findViewById<View>(R.id.btn_show_filter)?.callOnClick()
        }
    }

    /**
     * Shows the spinner, then asks the server for the number of listings matching the current
     * filter.
     */
    fun requestFilterResultNumber() {
        view?.findViewById<View>(R.id.pb_filter)?.visibility = View.VISIBLE
        try {
            // The listing type is taken from the selected tab's tag; a tag that is not a
            // CategoryDataType gives "". A missing TabLayout or tab throws inside the try, and the
            // catch shows a count of 0.
            val slug = view?.findViewById<TabLayout>(R.id.tl_types)!!.run {
                val tab = getTabAt(selectedTabPosition)!!
                val tag = tab.tag
                when (tag) {
                    is CategoryDataType -> {
                        tag.slug
                    }
                    else -> ""
                }
            }
            // The sub-category id is used when one is set, otherwise the top-level category id; if
            // both are null the !! throws and the catch path runs.
            val subCategoryId = DashboardFragment.postSubCat?.id
                ?: DashboardFragment.categoryData!!.id
            // jmFilter is used only for counts and jm only for the loaders, so stopping it here
            // leaves a running brand, lineup or option load alone.
            jmFilter.stopListening()
            jmFilter.execute(object : ShortJob<String> {
                override fun execute() = App.api.categoryAnnounce(
                    serviceId = subCategoryId,
                    filter = getFilter().also {
                        // The count request adds "type" to a fresh getFilter map and asks for page
                        // "0"; the job's result is meta.totalCount from the body.
                        it["type"] = slug
                    }, page = "0"
                ).execute().let {
                    // On an HTTP error the error body is parsed as Register and its message
                    // becomes the exception text passed on to the job's failure path.
                    if (it.isSuccessful)
                        it.body()?.meta?.totalCount
                    else
                        throw RuntimeException(Gson().fromJson(it.errorBody()?.string(), Register::class.java).message)
                }
            }).always(FilterFragmentResultNumberAlways(this))
        } catch (e: Exception) {
            view?.findViewById<TextView>(R.id.tv_filter_result_count)?.text = getString(R.string.show_result, "0")
            view?.findViewById<View>(R.id.pb_filter)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Discards every row and inflates them again from the current fields, so any state change
     * becomes visible only through this call.
     */
    fun reloadFilter() {
        if (this is DashboardFragment) {
            view?.findViewById<TextView>(R.id.tv_filter_result_count)?.text = getString(R.string.show_result, lastTotalCount)
            requestFilterResultNumber()
        }
        val viewGroup = view!!.findViewById<ViewGroup>(R.id.ll_filter_content_scroll)
        // Views from the earlier build are removed, and their listeners with them, so only the new
        // rows write to the selection fields.
        viewGroup.removeAllViews()
        val categoryData = cacheCategoryData()
        // Service and special categories get no brand, model or mileage rows.
        val isService =
            categoryData?.isService == true || categoryData?.isSpecial == true
        // Called without a group, viewOptionsSelect and viewOptionsCheckBox return null and drop
        // out here; the real option rows are added per group below, after the fixed rows.
        arrayListOf<View?>().apply {
            addAll(
                arrayListOf(
                    viewCity(),
                    if (isService) null else viewBrand(),
                    if (isService) null else viewModel(),
                    viewOptionsSelect(),
                    viewOptionsCheckBox()
                ).filterNotNull()
            )
            addAll(
                arrayListOf(
                    rangePrice(),
                    if (isService) null else rangeMileage(),
                    viewPhoto(),
                    viewSort(),
                    viewSortType()
                )
            )
            // Select groups are added first and checkbox groups after them, each in the order the
            // server returned them.
            filterOptions?.data?.filter { it.type == "select" }?.forEach {
                add(viewOptionsSelect(it))
            }
            filterOptions?.data?.filter { it.type == "checkbox" }?.forEach {
                add(viewOptionsCheckBox(it))
            }
        }.filterNotNull().forEach { viewGroup.addView(it) }
        // Runs after the rows are attached, because it looks up the brand picker inside the
        // rebuilt view group.
        initBrands(viewGroup)
    }

    /**
     * Loads the brand list for the current category behind a non-cancelable dialog, stores it and
     * rebuilds the panel.
     */
    fun loadBrand() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jm.execute(object : ShortJob<FilterBrand?> {
            override fun execute() = App.api.filterBrand(
                category_id = cacheCategoryData()?.id ?: ""
            ).execute().let {
                if (it.isSuccessful) {
                    it.body()
                } else {
                    throw RuntimeException(Gson().fromJson(it.errorBody()?.string(), Register::class.java).message)
                }
            }
        }).done {
            pd.dismiss()
            filterBrand = it
            reloadFilter()
        }.fail(FilterFragmentLoadBrandFail(this, pd))
    }

    /**
     * Loads the lineups of the selected brand and rebuilds the panel so the model row can offer
     * them.
     */
    fun loadModel() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        // With no brand selected it returns before showing the dialog, so nothing is left on
        // screen to dismiss.
        val brandId = brandSelect?.id ?: return
        pd.show()
        val filter = hashMapOf<String, String>().apply {
            put("brands[]", brandId)
        }
        jm.execute(object : ShortJob<FilterLineup?> {
            override fun execute() = App.api.filterLineup(
                category_id = cacheCategoryData()?.id ?: "",
                options = filter
            ).execute().let {
                if (it.isSuccessful) {
                    it.body()
                } else {
                    throw RuntimeException(Gson().fromJson(it.errorBody()?.string(), Register::class.java).message)
                }
            }
        }).done {
            pd.dismiss()
            filterModel = it
            reloadFilter()
        }.fail(FilterFragmentLoadModelFail(this, pd))
    }

    /**
     * Loads the option groups, narrowed by brand and lineup; an unset brand or lineup is sent as
     * an empty string.
     */
    fun loadOptions() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        val brandId = brandSelect?.id ?: ""
        val modelId = modelSelect?.id ?: ""
        pd.show()
        val filter = hashMapOf<String, String>().apply {
            put("brands[]", brandId)
            put("lineups[]", modelId)
        }
        jm.execute(object : ShortJob<FilterOption?> {
            override fun execute() = App.api.filterOption(
                category_id = cacheCategoryData()?.id ?: "",
                options = filter
            ).execute().let {
                if (it.isSuccessful) {
                    it.body()
                } else {
                    throw RuntimeException(Gson().fromJson(it.errorBody()?.string(), Register::class.java).message)
                }
            }
        }).done {
            pd.dismiss()
            filterOptions = it
            reloadFilter()
        }.fail(FilterFragmentLoadOptionsFail(this, pd))
    }

    /**
     * Swaps the notification icon depending on whether MainActivity.notification is set; the
     * isAdded check skips fragments that are no longer attached.
     */
    private val mChangeListener: () -> Unit = {
        if (isAdded) {
            if (MainActivity.notification != null)
                view?.findViewById<ImageView>(R.id.iv_notification)?.setImageResource(R.drawable.ic_notification2)
            else
                view?.findViewById<ImageView>(R.id.iv_notification)?.setImageResource(R.drawable.ic_notification)
        }
    }

    /**
     * Registers the listener while the fragment is started and calls it once so the icon matches
     * the current state without waiting for a change.
     */
    override fun onStart() {
        super.onStart()
        App.addChangeListener(mChangeListener)
        mChangeListener()
    }

    /**
     * Unregisters the listener and stops listening on both JobMate instances for as long as the
     * fragment is stopped.
     */
    override fun onStop() {
        super.onStop()
        App.removeChangeListener(mChangeListener)
        jm.stopListening()
        jmFilter.stopListening()
    }

    /**
     * Clearing the brand only rebuilds the panel; choosing one loads its lineups first, and that
     * load rebuilds the panel when it finishes.
     */
    fun pickBrand(selectedBrand: FilterBrandList?) {
        brandSelect = selectedBrand
        if (brandSelect == null) reloadFilter()
        else loadModel()
    }

    /**
     * Returns false whenever nothing is selected, even if the brand passed in is also null.
     */
    fun isBrandSelected(brand: FilterBrandList?): Boolean {
        return brandSelect != null && brand == brandSelect
    }

    /**
     * Attaches a horizontal BrandPickerAdapter only once brands are loaded; the picker is made
     * visible even without an adapter.
     */
    private fun initBrands(viewGroup: ViewGroup) {
        if (filterBrand != null)
            viewGroup.findViewById<RecyclerView>(R.id.rv_brands)?.apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = BrandPickerAdapter(this@FilterFragment, filterBrand!!.data)
            }
        viewGroup.findViewById<View>(R.id.brand_picker)?.visibility = View.VISIBLE
    }

    private fun viewBrand(): View {
        return View.inflate(activity!!, R.layout.z_filter_brand_picker, null)
    }

    /**
     * Row for the lineup choice, showing the chosen name or the "select" placeholder.
     */
    private fun viewModel(): View {
        val view = View.inflate(activity!!, R.layout.z_filter_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.model)
        view.findViewById<TextView>(R.id.tv_value).text =
            if (modelSelect == null) getString(R.string.select_item) else modelSelect!!.name
        // The picker opens only when a brand is selected, otherwise a toast asks for a brand
        // first.
        view.findViewById<View>(R.id.cv_item).setOnClickListener {
            if (brandSelect != null)
                FilterFragmentModelClick(this, view).onClick(it)
            else
                Toast.makeText(activity!!, getString(R.string.select_brend), Toast.LENGTH_SHORT).show()
        }
        return view
    }

    /**
     * Row for one single-choice group; the value shown is the item stored under the group's
     * group_id, if any.
     */
    private fun viewOptionsSelect(group: FilterOptionList? = null): View? {
        if (group == null) return null
        val option = optionSelect[group.group_id]
        val view = View.inflate(activity!!, R.layout.z_filter_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = group.group
        view.findViewById<TextView>(R.id.tv_value).apply {
            text = option?.name ?: getString(R.string.select_item)
        }
        view.findViewById<View>(R.id.cv_item).setOnClickListener(FilterFragmentOptionClick(this, group, view))
        return view
    }

    /**
     * Builds one checkbox per option in the group, ticked when its id is in the group's stored
     * selection.
     */
    private fun viewOptionsCheckBox(group: FilterOptionList? = null): View? {
        group ?: return null
        // getOrPut stores the map in optionCheckbox before the listeners capture it, so ticks
        // write straight into the state getFilter reads.
        val selectedOption = optionCheckbox.getOrPut(group.group_id) { hashMapOf() }
        val view = View.inflate(activity!!, R.layout.z_filter_option_checkbox, null)
        view.findViewById<TextView>(R.id.tv_title).text = group.group
        val options = view.findViewById<ViewGroup>(R.id.ll_options_checks)
        group.options.forEach { option ->
            val checkBoxView = View.inflate(context, R.layout.z_filter_option_checkbox_item, null)
            checkBoxView.findViewById<TextView>(R.id.tv_title).text = option.name
            checkBoxView.findViewById<CompoundButton>(R.id.check_box).apply {
                // Removing the listener before setting isChecked keeps the initial state from
                // starting a count request.
                setOnCheckedChangeListener(null)
                isChecked = selectedOption[option.id] != null
                // Ticking stores the option under its id and unticking removes it, and both start
                // a new count.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedOption[option.id] = option
                    else selectedOption.remove(option.id)
                    requestFilterResultNumber()
                }
            }
            options.addView(checkBoxView)
        }
        return view
    }

    /**
     * Price range row; the raw text is kept as typed, so an emptied field is stored as "" and
     * drops out of getFilter.
     */
    private fun rangePrice(): View {
        val view = View.inflate(activity, R.layout.z_filter_range_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.filter_price)
        view.findViewById<EditText>(R.id.tv_start).hint = getString(R.string.from)
        view.findViewById<EditText>(R.id.tv_end).hint = getString(R.string.to)
        view.findViewById<EditText>(R.id.tv_start).setText(priceStart)
        view.findViewById<EditText>(R.id.tv_end).setText(priceEnd)
        // Each range row has its own handler and runnable, so price edits and mileage edits are
        // delayed separately: typing 1, 15, 150 in under a second sends one request 1000 ms after
        // the last key.
        val runnable = Runnable {
            requestFilterResultNumber()
        }
        // Delay the result-count request until typing pauses
        val handler = Handler(Looper.getMainLooper())
        view.findViewById<EditText>(R.id.tv_start).addTextChangedListener(object : MyTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                priceStart = s.toString()
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 1000)
            }
        })
        view.findViewById<EditText>(R.id.tv_end).addTextChangedListener(object : MyTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                priceEnd = s.toString()
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 1000)
            }
        })
        return view
    }

    /**
     * Mileage range row, same behaviour as the price row but storing kmStart and kmEnd.
     */
    private fun rangeMileage(): View {
        val view = View.inflate(activity, R.layout.z_filter_range_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.milleage)
        view.findViewById<EditText>(R.id.tv_start).hint = getString(R.string.from)
        view.findViewById<EditText>(R.id.tv_end).hint = getString(R.string.to)
        view.findViewById<EditText>(R.id.tv_start).setText(kmStart)
        view.findViewById<EditText>(R.id.tv_end).setText(kmEnd)
        val runnable = Runnable {
            requestFilterResultNumber()
        }
        // Delay the result-count request until typing pauses
        val handler = Handler(Looper.getMainLooper())
        view.findViewById<EditText>(R.id.tv_start).addTextChangedListener(object : MyTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                kmStart = s.toString()
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 1000)
            }
        })
        view.findViewById<EditText>(R.id.tv_end).addTextChangedListener(object : MyTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                kmEnd = s.toString()
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 1000)
            }
        })
        return view
    }

    /**
     * Sort row; the codes p, d and v are what getFilter sends as "s".
     */
    private fun viewSort(): View {
        val sortList = listOf(
            "p" to getString(R.string.by_price),
            "d" to getString(R.string.by_date),
            "v" to getString(R.string.by_relevance)
        )
        // A null, empty or unknown code shows the "select" placeholder instead of a label.
        val sortName = when (sortSelect ?: "") {
            "p" -> sortList[0].second
            "d" -> sortList[1].second
            "v" -> sortList[2].second
            else -> getString(R.string.select_item)
        }
        val view = View.inflate(activity!!, R.layout.z_filter_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.filter_sort)
        view.findViewById<TextView>(R.id.tv_value).text = sortName
        view.findViewById<View>(R.id.cv_item).setOnClickListener(FilterFragmentSortClick(this, sortList, view))
        return view
    }

    /**
     * Sort-direction row; "a" or "d" is sent as "sd".
     */
    private fun viewSortType(): View {
        val sortList = listOf(
            "a" to getString(R.string.unsual_sort),
            "d" to getString(R.string.reverse_sort)
        )
        val sortName = when (sortTypeSelect ?: "") {
            "a" -> sortList[0].second
            "d" -> sortList[1].second
            else -> getString(R.string.select_item)
        }
        val view = View.inflate(activity!!, R.layout.z_filter_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.sorting_type)
        view.findViewById<TextView>(R.id.tv_value).text = sortName
        view.findViewById<View>(R.id.cv_item).setOnClickListener(SortTypeClickListener(this, sortList, view))
        return view
    }

    /**
     * Row for the "only with photo" filter, stored in hasPhoto.
     */
    private fun viewPhoto(): View {
        val view = View.inflate(activity!!, R.layout.z_filter_checkpox_item, null)
        val cb = view.findViewById<CheckBox>(R.id.check_box)
        // Only "1" counts as ticked; any other value, including null after clearFilter, shows the
        // box unticked.
        cb.isChecked = "1" == hasPhoto
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.only_photo)
        view.findViewById<View>(R.id.cv_item).setOnClickListener {
            cb.isChecked = !cb.isChecked
            // Unticking stores "" rather than "0", so getFilter sends no photo key at all.
            hasPhoto = if (cb.isChecked) "1" else ""
            requestFilterResultNumber()
        }
        cb.setOnCheckedChangeListener { _, _ ->
            requestFilterResultNumber()
        }
        return view
    }

    /**
     * City row; the name comes from cityList by id.
     */
    private fun viewCity(): View {
        // If cityList holds no city with the chosen id, or is empty, the row shows the
        // placeholder.
        val city = cityList.find { it.id == selectCity_id }
        val view = View.inflate(activity!!, R.layout.z_filter_item, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.filter_city)
        view.findViewById<TextView>(R.id.tv_value).text = city?.name ?: getString(R.string.select_item)
        view.findViewById<View>(R.id.cv_item).setOnClickListener(FilterFragmentCityClick(this, view))
        return view
    }
}
