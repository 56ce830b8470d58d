/*
 * Shows a parking fee screen with three parts: a tab strip holding two fixed labels, a
 * single-column list of parking records bound through ParkingAdapter, and a pay area that opens a
 * bottom sheet. All of the wiring happens in onActivityCreated, after onCreateView has inflated
 * parking_fee, so the view lookups there find the inflated views. The records are ParkingItem
 * values built inline and handed to the adapter in list order.
 */
package com.dallevio.gta.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.R
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyAdapter
import com.dallevio.gta.common.MyHolder
import com.google.android.material.tabs.TabLayout
import uz.mold.dialog.Dialog

class ParkingFeeFragment : FilterFragment() {

    companion object {
        fun newInstance() = ParkingFeeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.parking_fee, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each tap inflates a fresh parking_pay view for the sheet, and activity!! requires the
        // fragment to still be attached when the tap arrives.
        view?.findViewById<View>(R.id.ll_pay)?.setOnClickListener {
            Dialog.bottomSheet().contentView(View.inflate(activity!!, R.layout.parking_pay, null)).show(activity!!)
        }

        // The !! requires the layout to contain tab_layout; each string becomes one tab, added in
        // list order.
        view?.findViewById<TabLayout>(R.id.tab_layout)!!.run {
            listOf("01 W 616 XA", "01 065 LFA").forEach {
                addTab(newTab().apply { text = it })
            }
        }

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)

        recycler?.let {
            // A grid with a span count of 1 lays the records out as a single column, one per row.
            it.layoutManager = GridLayoutManager(activity!!, 1)
        }

        recycler?.let {
            // Whatever setItems returns is what gets assigned as the adapter here.
            it.adapter = ParkingAdapter().setItems(
                    listOf(
                            ParkingItem("345", "12.09.2018 12:10",
                                    "12.09.2018 12:35", "ул. Афрасиаб, д.21", "955 840"),
                            ParkingItem("201", "12.09.2018 11:35",
                                    "08.10.2018 16:45", "ул. Мукумий, д.21", "500 500")
                    )
            )
        }
    }

    /**
     * Binds each ParkingItem from the inherited items list to a parking_fee_item row.
     */
    class ParkingAdapter : MyAdapter<ParkingItem>() {
        override fun onCreateViewHolder(v: ViewGroup, viewType: Int): MyHolder {
            // The inflater is given a null parent, so it does not apply the row root's layout
            // params from XML.
            val view = View.inflate(v.context, R.layout.parking_fee_item, null)
            return MyHolder(view)
        }

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]
            holder.itemView.run {
                // The title joins the localized parking_pay string, " №" and the id, so id "345"
                // yields that string followed by " №345".
                findViewById<TextView>(R.id.tv_title).text = context.getString(R.string.parking_pay) + " №" + item.id
                findViewById<TextView>(R.id.tv_begin_date).text = item.beginDate
                findViewById<TextView>(R.id.tv_end_date).text = item.endDate
                findViewById<TextView>(R.id.tv_address).text = item.address
                findViewById<TextView>(R.id.tv_price).text = item.price
            }
        }
    }

    /**
     * Every field is a preformatted string that is shown as-is; neither the dates nor the price
     * are parsed.
     */
    class ParkingItem(
            val id: String,
            val beginDate: String,
            val endDate: String,
            val address: String,
            val price: String
    )
}
