/*
 * Shows a single-column list of either brands for a category or models for a brand, chosen by
 * type, and records the tapped entry as the current selection for the ad being posted.
 * onActivityCreated sets the title and starts the request, and done hands the body to showResult
 * or showResultLineup, which build the adapter. A tap writes the choice into the static fields of
 * AddAdsInfoFragment, clears the state that depends on it in AddAdsOptionsFragment and goes back.
 * id and type must be set through newInstance before the view is created, because the request
 * dereferences id with !!.
 */
package com.dallevio.gta.ui.ads

import android.app.Activity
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
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.post_ads.PostBrand
import com.dallevio.gta.bean.post_ads.PostBrandList
import com.dallevio.gta.bean.post_ads.PostLineup
import com.dallevio.gta.bean.post_ads.PostLineupList
import com.dallevio.gta.common.MoldFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class AddAdsBrandFragment : MoldFragment() {

    private val jobMate = JobMate()

    var id: String? = null

    /**
     * Picks the request, the title and whether images are shown; a value other than BRAND or MODEL
     * sends no request and leaves the list empty.
     */
    var type: Int = BRAND

    companion object {

        const val BRAND = 1
        const val MODEL = 2

        fun newInstance(id: String, type: Int) : AddAdsBrandFragment {
            val fragment = AddAdsBrandFragment()
            fragment.id = id
            fragment.type = type
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.new_ads_brand, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<TextView>(R.id.tv_title)?.text = getString(if (type == BRAND) R.string.choice_brand else R.string.choice_model)
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener { activity!!.onBackPressed() }

        requestPostBrandOrModel()
    }

    private fun requestPostBrandOrModel() {
        if (type == BRAND) {
            jobMate.execute(object : ShortJob<PostBrand> {
                override fun execute(): PostBrand? {
                    // Only the id is passed; the other parameters keep their defaults
                    val response = App.api.postBrand(category_id = id!!).execute()
                    if (response.isSuccessful) {
                        return response.body()
                    } else {
                        // A failed response is turned into an exception whose message is the
                        // message field of the error body read as Register, so fail can show it in
                        // a toast.
                        throw RuntimeException(Gson().fromJson(response?.errorBody()?.string(), Register::class.java).message)
                    }
                }
            }).done(Promise.OnDone { showResult(it!!) }
            ).fail(Promise.OnFail { if (!noInternet(it) { requestPostBrandOrModel() }) Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show() })
        } else if (type == MODEL) {
            jobMate.execute(object : ShortJob<PostLineup> {
                override fun execute(): PostLineup? {
                    // Only the id is passed; the other parameters keep their defaults
                    val response = App.api.postModels(brand_id = id!!).execute()
                    if (response.isSuccessful) {
                        return response.body()
                    } else {
                        throw RuntimeException(Gson().fromJson(response?.errorBody()?.string(), Register::class.java).message)
                    }
                }
            }).done(Promise.OnDone { showResultLineup(it!!) }
            ).fail(Promise.OnFail { if (!noInternet(it) { requestPostBrandOrModel() }) Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show() })
        }
    }

    private fun showResult(data: PostBrand) {
        // checked marks the one entry whose id equals the brand already chosen, so reopening the
        // screen shows the earlier pick; tag keeps the raw list element for the click handler.
        val items = data.data.map { AdsBrandItem(it.id, it.name, it.logo, AddAdsInfoFragment.postBrand?.id == it.id, it) }
        view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager = GridLayoutManager(context!!, 1)
        view?.findViewById<RecyclerView>(R.id.recycler)?.adapter = AdsBrandAdapter(activity!!, true, items)
    }

    private fun showResultLineup(data: PostLineup) {
        // Models have no logo, so image is empty here and the Picasso load in onBindViewHolder is
        // skipped.
        val items = data.data.map { AdsBrandItem(it.id, it.name, "", AddAdsInfoFragment.postLineup?.id == it.id, it) }
        view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager = GridLayoutManager(context!!, 1)
        view?.findViewById<RecyclerView>(R.id.recycler)?.adapter = AdsBrandAdapter(activity!!, false, items)
    }

    class BrandHolder(view: View) : RecyclerView.ViewHolder(view)

    class AdsBrandItem(val id: String, val name: String, val image: String, val checked: Boolean, val tag: Any)

    class AdsBrandAdapter(val activity: Activity, val brand: Boolean, val items: List<AdsBrandItem>) : RecyclerView.Adapter<BrandHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandHolder {
            val view = View.inflate(parent.context, R.layout.new_ads_brand_items, null)
            return BrandHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: BrandHolder, index: Int) {
            val item = items[index]

            // Only brand rows show the image view; model rows hide it.
            holder.itemView.findViewById<View>(R.id.iv_image).visibility = if (brand) View.VISIBLE else View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            holder.itemView.findViewById<View>(R.id.iv_check_mark).visibility = if (item.checked) View.VISIBLE else View.GONE

            if (!TextUtils.isEmpty(item.image)) {
                // The item's image is a path that gets appended to the media host before Picasso
                // loads it.
                Picasso.get()
                        .load("http://media.example${item.image}")
                        .into(holder.itemView.findViewById<ImageView>(R.id.iv_image))
            }

            holder.itemView.setOnClickListener { _ ->
                if (brand) {
                    // tag is cast back to the element type that showResult stored. Choosing a new
                    // brand drops the model and options picked under the old brand, because they
                    // may not belong to it.
                    AddAdsInfoFragment.postBrand = item.tag as PostBrandList
                    AddAdsInfoFragment.postLineup = null
                    AddAdsInfoFragment.postOption.clear()
                } else {
                    // A new model keeps the brand but clears its options.
                    AddAdsInfoFragment.postLineup = item.tag as PostLineupList
                    AddAdsInfoFragment.postOption.clear()
                }
                // The options screen asks again for the lists, the new model's presets among them.
                AddAdsOptionsFragment.postOption = null
                // Setting both to null makes the options screen ask for its lists again, the new
                // model's presets among them.
                AddAdsOptionsFragment.postLineupOption = null
                activity.onBackPressed()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends jobMate's listening when the fragment stops. The done and fail handlers use
        // activity!! and context!!, which would throw once the fragment is detached.
        jobMate.stopListening()
    }
}
