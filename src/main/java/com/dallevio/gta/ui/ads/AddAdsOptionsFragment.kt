/*
 * Shows an ad's options as one list, with select rows followed by checkbox rows, and records the
 * user's picks in the shared map AddAdsInfoFragment.postOption. On first open, requestPostOptions
 * fetches the category's option groups and, when a lineup id is given, the lineup's option ids,
 * each as a JobMate job. Both results land in companion fields, and both callbacks call reload.
 * reload builds the rows, hands them to AdsOptionAdapter and presets values from the lineup list.
 * The adapter reads and writes the same map keys, so choices persist across scrolling and
 * reopening.
 */
package com.dallevio.gta.ui.ads

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.post_ads.PostLineupOption
import com.dallevio.gta.bean.post_ads.PostOption
import com.dallevio.gta.bean.post_ads.PostOptionItem
import com.dallevio.gta.bean.post_ads.PostOptionList
import com.dallevio.gta.common.MoldFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import uz.mold.dialog.Dialog
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class AddAdsOptionsFragment : MoldFragment() {

    companion object {
        /**
         * Held in the companion, so both lists outlive this fragment; onActivityCreated skips the
         * request whenever postOption is already set. reload uses the lineup list once.
         */
        var postOption: PostOption? = null
        var postLineupOption: List<String>? = null

        /**
         * Sets the ids on the new instance directly. categoryId must be non-null for the options
         * request, while an empty or null lineupId skips the lineup request.
         */
        fun newInstance(categoryId: String, lineupId: String):
                AddAdsOptionsFragment {
            val addAdsOptionsFragment = AddAdsOptionsFragment()
            addAdsOptionsFragment.categoryId = categoryId
            addAdsOptionsFragment.lineupId = lineupId
            return addAdsOptionsFragment
        }
    }

    private var categoryId: String? = null
    private var lineupId: String? = null

    /**
     * Runs the request jobs and delivers done or fail to the callbacks below; onDestroy stops it
     * listening.
     */
    val jobMate = JobMate()
    /**
     * Created on first use, so the fragment must be attached to an activity by then.
     */
    private val pd: ProgressDialog by lazy {
        ProgressDialog(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_ads_option, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener {
            activity!!.onBackPressed()
        }

        // A later visit reuses the cached options without a request and only rebuilds the rows.
        if (postOption == null) {
            requestPostOptions()
        } else {
            reload()
        }
    }

    fun requestPostOptions() {
        // The two requests run side by side and may finish in either order. If the lineup result
        // comes first, its reload returns early because postOption is still null, so
        // postLineupOption is kept until the options arrive. If it comes second, its own reload
        // applies the presets.
        if (!TextUtils.isEmpty(lineupId)) {
            jobMate.execute(object : ShortJob<PostLineupOption> {
                override fun execute(): PostLineupOption? {
                    val response = App.api.postLineupOptions(model_id = lineupId!!).execute()
                    if (!response.isSuccessful)
                        // A failed response's error body is parsed as Register, and its message
                        // becomes the exception text, which the fail callback shows as a toast.
                        throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                    return response.body()
                }
            }).done(object : Promise.OnDone<PostLineupOption> {
                override fun onDone(option: PostLineupOption?) {
                    postLineupOption = option!!.data
                    reload()
                }
            }).fail(object : Promise.OnFail {
                override fun onFail(e: Throwable) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            })
        }

        // Only the options request holds the blocking dialog; the lineup request runs without it.
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object : ShortJob<PostOption> {
            override fun execute(): PostOption? {
                val response = App.api.postOptions(category_id = categoryId!!).execute()
                if (!response.isSuccessful)
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                return response.body()
            }
        }).done(object : Promise.OnDone<PostOption> {
            override fun onDone(option: PostOption?) {
                pd.dismiss()
                postOption = option
                reload()
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                pd.dismiss()
                // noInternet is given requestPostOptions as its retry action, so a retry repeats
                // both requests. The toast is shown only when noInternet returns false.
                if (!noInternet(e) { requestPostOptions() })
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Results that come after the screen is gone have nowhere to go.
        jobMate.stopListening()
        pd.dismiss()
    }

    private fun reload() {
        // Nothing is shown until the category options exist.
        val option = postOption ?: return

        val list = ArrayList<AdsOptionItem>()
        option.data?.forEach { postOptionList ->
            if (postOptionList.type == "select") {
                // The first select row carries the header.
                list.add(AdsOptionItem(list.isEmpty(), "select", getString(R.string.options), postOptionList.group_id, postOptionList))
            }
        }

        // Checkbox rows come after all select rows, whatever their order in data. Each option
        // becomes its own row, and the first row of a group carries the group name as its header.
        option.data?.forEach { postOptionList ->
            if (postOptionList.type == "checkbox") {
                postOptionList.options.forEachIndexed { index, item ->
                    list.add(AdsOptionItem(index == 0, "checkbox", postOptionList.group, postOptionList.group_id, checked = item))
                }
            }
        }

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        // With one column, the grid acts as a plain vertical list.
        recycler?.layoutManager = GridLayoutManager(context!!, 1)
        recycler?.adapter = AdsOptionAdapter(activity!!, list)

        // Lineup options are written into the shared map with keys "s<group_id>" for selects and
        // "c<group_id>_<option id>" for checkboxes. The same keys are read back when rows are
        // bound. A preset fills only a group where nothing is chosen yet, so neither the user's
        // choices nor an edited ad's stored ones are overridden.
        val chosen = AddAdsInfoFragment.postOption.keys.map { it.substringBefore("_") }.toSet()
        // chosen is built once, before the loop, from the keys cut at the first underscore; for
        // example, keys s3 and c7_21 give {s3, c7}. Because the set is not updated inside the
        // loop, every lineup option of an untouched checkbox group is preset, not just the first
        // one.
        for (adsOptionItem in list) {
            if (adsOptionItem.type == "select") {
                val postLineupOptions = postLineupOption
                if (postLineupOptions != null && postLineupOptions.isNotEmpty()) {
                    val itemSelect = adsOptionItem.select!!
                    // The first option of the group whose id is in the lineup list wins; for
                    // example, options 4 then 9 with lineup [9, 4] picks 4.
                    val element = itemSelect.options.firstOrNull { postLineupOptions.contains(it.id) }
                    if (element != null && "s${itemSelect.group_id}" !in chosen) {
                        AddAdsInfoFragment.postOption["s${itemSelect.group_id}"] = element
                    }
                }
            } else {
                // Every non-select row here is a checkbox row, since reload builds only those two
                // types.
                val postLineupOptions = postLineupOption
                if (postLineupOptions != null && postLineupOptions.isNotEmpty()) {
                    val itemChecked = adsOptionItem.checked!!
                    if (postLineupOptions.contains(itemChecked.id) && "c${adsOptionItem.rootId}" !in chosen)
                        AddAdsInfoFragment.postOption["c${adsOptionItem.rootId}_${itemChecked.id}"] = itemChecked
                }
            }
        }
        // Used once: reopening this screen keeps what the user changed since.
        postLineupOption = null
    }

    /**
     * Binds AdsOptionItem rows into one shared layout, showing either the select field or the
     * checkbox, and keeps AddAdsInfoFragment.postOption in step with the user's choices.
     */
    class AdsOptionAdapter(
            val activity: FragmentActivity,
            val items: List<AdsOptionItem>,
    ) : RecyclerView.Adapter<BrandHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandHolder {
            val holderView =
                View.inflate(parent.context, R.layout.new_ads_option_select, null)
            return BrandHolder(holderView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: BrandHolder, pos: Int) {
            val item = items[pos]
            holder.itemView.findViewById<TextView>(R.id.tv_title).text =
                item.title
            holder.itemView.findViewById<View>(R.id.ll_header).visibility = if (item.header) View.VISIBLE else View.GONE
            if (item.type == "select") {
                holder.itemView.findViewById<View>(R.id.select_view).visibility = View.VISIBLE
                holder.itemView.findViewById<View>(R.id.checkbox_view).visibility = View.GONE
                val hint = holder.itemView.findViewById<TextInputLayout>(R.id.select_view)
                val itemSelect = item.select!!
                hint.hint = itemSelect.group
                val view = holder.itemView.findViewById<EditText>(R.id.et_value)

                // The text is read from the map on every bind, so a recycled view shows this
                // group's current choice or is cleared.
                if (AddAdsInfoFragment.postOption.containsKey("s" + itemSelect.group_id)) {
                    view.setText(AddAdsInfoFragment.postOption["s" + itemSelect.group_id]!!.name)
                } else {
                    view.setText("")
                }

                // A tap opens a bottom sheet listing the group's options. Picking one replaces the
                // group's single s key, so a select holds at most one value.
                view.touchListener {
                    val bottomSheet = Dialog.bottomSheet()
                        .title(activity.getString(R.string.select_item))
                    itemSelect.options.forEach { model ->
                        bottomSheet.option(model.name) {
                            view.setText(model.name)
                            AddAdsInfoFragment.postOption["s${itemSelect.group_id}"] = model
                        }
                    }
                    bottomSheet.show(activity)
                }
            } else {
                holder.itemView.findViewById<View>(R.id.select_view).visibility = View.GONE
                holder.itemView.findViewById<View>(R.id.checkbox_view).visibility = View.VISIBLE
                val title = holder.itemView.findViewById<TextView>(R.id.tv_name)
                val itemChecked = item.checked!!
                title.text = itemChecked.name
                val view = holder.itemView.findViewById<CompoundButton>(R.id.check_box)
                // The old listener is removed first; otherwise, setting isChecked on a recycled
                // view would fire the previous row's listener and write or delete that row's key.
                view.setOnCheckedChangeListener(null)

                view.isChecked = AddAdsInfoFragment.postOption.containsKey("c${item.rootId}_${itemChecked.id}")
                // Each checkbox has its own c<group>_<id> key, so several options in one group can
                // be on at once.
                view.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        AddAdsInfoFragment.postOption["c${item.rootId}_${itemChecked.id}"] = itemChecked
                    } else {
                        AddAdsInfoFragment.postOption.remove("c${item.rootId}_${itemChecked.id}")
                    }
                }
            }
        }

        /**
         * Makes the field tap-only: with no key listener it accepts no typing, and on ACTION_UP it
         * plays the app sound and runs callback. Returning false leaves the event to the view's
         * default handling.
         */
        private fun EditText.touchListener(callback: () -> Unit) {
            setOnLongClickListener(null)
            keyListener = null
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    App.playSound()
                    callback.invoke()
                }
                false
            }
        }
    }

    /**
     * Holds no view references; onBindViewHolder looks the views up on each bind.
     */
    class BrandHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * rootId is the group id used in the map keys. select is set only for select rows and checked
     * only for checkbox rows, and the adapter dereferences the one that matches type.
     */
    class AdsOptionItem(
            val header: Boolean,
            val type: String,
            val title: String,
            val rootId: String,
            val select: PostOptionList? = null,
            val checked: PostOptionItem? = null,
    )
}
