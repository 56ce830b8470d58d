/*
 * Shows traffic fines. onCreateView inflates the layout, and onActivityCreated then wires it up:
 * the add-fine row opens a bottom sheet, each hard-coded plate gets a tab, and a single-column
 * list gets fixed sample fines. The view!! calls rely on onActivityCreated running after
 * onCreateView has returned a view. FineAdapter binds each FineItem to a row and switches the paid
 * or pay views by its paid flag.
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

class FineFragment : FilterFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fine, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A new dialog content view is inflated on every click, so no state carries over between
        // openings.
        view?.findViewById<View>(R.id.ll_add_car_fine)?.setOnClickListener {
            Dialog.bottomSheet()
                    .contentView(View.inflate(activity!!, R.layout.fine_add, null))
                    .show(activity!!)
        }
        // No tab listener is set here, so switching tabs leaves the list unchanged.
        val cars = listOf("01 W 616 XA", "01 065 LFA")
        val layout = view!!.findViewById<TabLayout>(R.id.tab_layout)!!
        for(car in cars) {
            val tab = layout.newTab()
            tab.text = car
            layout.addTab(tab)
        }
        // A span count of 1 makes the grid a plain single-column list.
        view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager = GridLayoutManager(activity!!, 1)
        view?.findViewById<RecyclerView>(R.id.recycler)?.adapter = FineAdapter().setItems(listOf(
                FineItem("", "Превышение скорости", "12.09.2018 12:35", "ул. Примерная, д.1", "955 840", false),
                FineItem("", "Неоплаченная парковка", "08.10.2018 16:45", "ул. Тестовая, д.2", "500 500", true),
                FineItem("", "Превышение скорости", "28.11.2018 09:23", "ул. Примерная, д.1", "955 840", false)
        ))
    }

    companion object {
        fun newInstance() = FineFragment()
    }

    class FineAdapter : MyAdapter<FineItem>() {
        /**
         * A null parent drops the row root's layout_ attributes.
         */
        override fun onCreateViewHolder(v: ViewGroup, viewType: Int): MyHolder =
                MyHolder(View.inflate(v.context, R.layout.fine_item, null))

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]
            with(holder.itemView) {
                findViewById<TextView>(R.id.tv_title).text = item.title
                findViewById<TextView>(R.id.tv_date).text = item.date
                findViewById<TextView>(R.id.tv_address).text = item.address
                findViewById<TextView>(R.id.tv_price).text = item.price
                // Both branches set both views because recycled holders keep the visibility from
                // their previous binding.
                if (item.paid) {
                    findViewById<View>(R.id.ll_penalty_paid).visibility = View.VISIBLE
                    // INVISIBLE keeps the pay button's space, while the unpaid branch uses GONE,
                    // so the paid badge takes no room.
                    findViewById<View>(R.id.ll_pay_fine).visibility = View.INVISIBLE
                    // hide pay_fine
                } else {
                    findViewById<View>(R.id.ll_penalty_paid).visibility = View.GONE
                    findViewById<View>(R.id.ll_pay_fine).visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * All fields are preformatted display strings; for example, price "955 840" is shown as is.
     */
    class FineItem(val id: String, val title: String, val date: String, val address: String, val price: String, val paid: Boolean)
}
