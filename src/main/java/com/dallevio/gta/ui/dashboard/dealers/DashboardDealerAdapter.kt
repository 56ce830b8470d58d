/*
 * Binds dealer entries to recycler rows and asks the owning fragment for further pages as the list
 * is scrolled. Paging uses shared state: items, maxCount and currentPosition are only read here,
 * while callPositions and position are written on each page request. progressSecondPages controls
 * a spinner on the last row. Taps on a row, on its stock count and on its call button are handed
 * to MainActivity or to the fragment.
 */
package com.dallevio.gta.ui.dashboard.dealers

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.DealerAvtoFragment
import com.dallevio.gta.ui.DealerInfoFragment
import com.squareup.picasso.Picasso

class DashboardDealerAdapter(
    val fragment: DashboardDealerFragment,
    val items: MutableList<DashboardDealerItem> = mutableListOf(),
    var maxCount: Int = 1,
    var callPositions: MutableSet<Int> = mutableSetOf(),
    var currentPosition: Int = 1,
    var position: Int = 1,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While true, the last bound row shows its progress bar. Nothing in this adapter changes it.
     */
    var progressSecondPages = false

    override fun getItemCount(): Int =
        items.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View.inflate(viewGroup.context, R.layout.dealer_item, null)) {}

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int): Unit =
        with(viewHolder) {
            val item = items[i]
            val view = itemView
            // Request the next page once the last item is bound
            if (maxCount > 1) {
                // Requests only from the last item, only below maxCount - 1, and once per adapter
                // position. For example, with maxCount 3, a last item at position 1 passes (1 <
                // 2), but one at position 2 does not. callPositions stops a repeat request when
                // the same row is bound again.
                if (items[items.size - 1] == item && viewHolder.adapterPosition < maxCount - 1 && !callPositions.contains(
                        viewHolder.adapterPosition
                    )
                ) {
                    callPositions.add(viewHolder.adapterPosition)
                    // Derived from currentPosition, not from the previous position. With
                    // currentPosition 1, page 2 is requested.
                    this@DashboardDealerAdapter.position = currentPosition + 1
                    fragment.loadList(this@DashboardDealerAdapter.position)
                }
            }
            // The else branch is needed because recycled views keep the visibility set for an
            // earlier item.
            if (items[items.size - 1] == item && progressSecondPages) {
                view.findViewById<View>(R.id.item_progress_bar)?.visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.item_progress_bar)?.visibility = View.GONE
            }
            // The logo path is appended to the media host. A failed load shows the white colour.
            Picasso.get().load("http://media.example${item.logo}")
                .error(R.color.white)
                .into(view.findViewById<ImageView>(R.id.iv_image))
            view.findViewById<TextView>(R.id.tv_auth).visibility = View.GONE
            view.findViewById<TextView>(R.id.tv_title).text = item.title

            // For service categories, INVISIBLE hides the stock text but keeps its layout space.
            // Otherwise the HTML-formatted stock count is shown, and tapping it adds that dealer's
            // vehicle list.
            if (DashboardFragment.categoryData?.isService == true) {
                view.findViewById<TextView>(R.id.tv_stokcs).text = ""
                view.findViewById<TextView>(R.id.tv_stokcs).visibility = View.INVISIBLE
            } else {
                view.findViewById<TextView>(R.id.tv_stokcs).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_stokcs).text = Html.fromHtml(
                    fragment.activity!!.getString(
                        R.string.dealer_stocks,
                        item.stocks
                    )
                )
                view.findViewById<TextView>(R.id.tv_stokcs)?.setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        MainActivity.addContent(
                            fragment.activity!!,
                            DealerAvtoFragment.newInstance(
                                item.dealer,
                            )
                        )
                    }
                })
            }
            view.findViewById<TextView>(R.id.tv_desc).text = item.description
            view.findViewById<TextView>(R.id.tv_address).text = item.address

            // Tapping the whole row appends the dealer info screen, passing the fragment's
            // dealerType.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    MainActivity.appendContent(
                        fragment.activity!!,
                        DealerInfoFragment.newInstance(
                            id = item.id,
                            type = fragment.dealerType,
                        )
                    )
                }
            })
            // Shown only when hasPhone is true.
            view.findViewById<View>(R.id.ll_call)?.visibility =
                if (item.hasPhone) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.ll_call)?.setOnClickListener {
                // The callback stores the fetched numbers on the item itself, so they stay with
                // that item.
                fragment.dealerCall(dealerId = item.id, item.title) {
                    item.phoneNumbers = it
                }
            }
        }
}
