/*
 * Binds announcement items into dashboard rows and asks the fragment for the next page when the
 * last loaded row is bound. Every tenth row also shows the first banner entry. Premium items show
 * their photos in a ViewPager, and other items inflate one image per photo into a scrolling strip.
 * Favourite taps go through fragment.favoriteAdd and update the shared
 * DashboardFragment.favoriteIds set before all rows are redrawn. The adapter reads currentPosition
 * but never changes it.
 */
package com.dallevio.gta.ui.dashboard.announce

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.dallevio.gta.R
import com.dallevio.gta.MainActivity
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.AdsInfoFragment
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.dashboard.MyPageAdapter
import com.squareup.picasso.Picasso

/**
 * maxCount limits paging, because only positions below maxCount - 1 can request a page.
 * callPositions records positions that already asked, so rebinding the same last row does not load
 * again.
 */
class DashboardAnnounceAdapter(
	val fragment: DashboardContentFragment,
	val items: MutableList<AnnounceItem> = mutableListOf(),
	var maxCount: Int = 1,
	var callPositions: MutableSet<Int> = mutableSetOf(),
	var currentPosition: Int = 1,
	var position: Int = 1
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	
	/**
	 * When true, the last row shows its progress bar.
	 */
	var progressSecondPages = false
	/**
	 * Evaluated once, on first access, so later changes to Api.userInfo are not seen here.
	 */
	val userId by lazy { Api.userInfo?.id ?: "" }
	
	override fun onCreateViewHolder(v: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		// Inflating with a null parent means the root's layout_ attributes from the XML are not
		// applied.
		return object: RecyclerView.ViewHolder(View.inflate(v.context, R.layout.dashboard_item, null)) {}
	}
	
	override fun getItemCount(): Int {
		return items.size
	}
	
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
		val item = items[index]
		with(holder.itemView) {
			val activity = fragment.activity!!
			
			// Request the next page once the last item is bound
			if (maxCount > 1) {
				// Example: maxCount 40, 20 items, last row at position 19, currentPosition 1.
				// Since 19 < 39 and 19 is new, it records 19 and calls loadList(2).
				if (items.last() == item &&
					(holder.adapterPosition < maxCount - 1) &&
					!callPositions.contains(holder.adapterPosition)) {
					
					callPositions.add(holder.adapterPosition)
					position = currentPosition + 1
					fragment.loadList(position)
				}
			}
			
			
			// Recycled rows reach the else branch, so the bar is hidden on every row except the
			// last one.
			if (items.last() == item && progressSecondPages) {
				findViewById<View?>(R.id.item_progress_bar)?.visibility = View.VISIBLE
			} else {
				findViewById<View?>(R.id.item_progress_bar)?.visibility = View.GONE
			}
			
			
			// A banner is shown on every tenth item, if banner data is available
			val imageBanner = findViewById<ImageView>(R.id.iv_banner)
			val data = DashboardFragment.bannerData?.data
			// Index 10 or 20 shows the banner, while index 0 or 15 hides it.
			if (index == 0 || index % 10 != 0 || data.isNullOrEmpty()) {
				findViewById<View>(R.id.v_banner).visibility = View.GONE
				imageBanner.visibility = View.GONE
			} else {
				imageBanner.visibility = View.VISIBLE
				findViewById<View>(R.id.v_banner).visibility = View.VISIBLE
				
				Picasso.get().load("https://classifieds.example${DashboardFragment.bannerData!!.data!![0].image}").into(imageBanner)
				// The URL is read when tapped, so it uses the banner data present at that moment.
				imageBanner.setOnClickListener {
					val uri = Uri.parse("https://classifieds.example${DashboardFragment.bannerData!!.data!![0].url}")
					fragment.startActivity(Intent(Intent.ACTION_VIEW, uri))
				}
			}
			
			findViewById<TextView>(R.id.tv_title).text = item.title
			findViewById<TextView>(R.id.tv_price).text = item.price
			findViewById<TextView>(R.id.tv_last_visit).text = item.lastVisit
			findViewById<TextView>(R.id.tv_owner_name).text = item.ownerName
			if (DashboardFragment.favoriteIds.contains(item.id)) {
				findViewById<ImageView>(R.id.iv_favorite).setImageResource(R.drawable.ic_star_filled)
			} else {
				findViewById<ImageView>(R.id.iv_favorite)
					.setImageResource(R.drawable.ic_star)
			}
			findViewById<ImageView>(R.id.iv_favorite).setOnClickListener {
				if (Api.isAuth) {
					// The callback's boolean picks add or remove. notifyDataSetChanged then
					// rebinds every row so each star matches the set.
					fragment.favoriteAdd(item.id) {
						if (it) {
							DashboardFragment.favoriteIds.add(item.id)
						} else {
							DashboardFragment.favoriteIds.remove(item.id)
						}
						notifyDataSetChanged()
					}
				} else {
					fragment.showAuthDialog()
				}
			}
			// A row tap opens the item's detail screen through MainActivity.appendContent.
			setOnClickListener {
				MainActivity.appendContent(activity, AdsInfoFragment.newInstance(item.id))
			}
			
			
			// joinToString uses its default ", " separator.
			findViewById<TextView>(R.id.tv_options).text = item.othersDescription.joinToString()

			val llCall = findViewById<View>(R.id.ll_call)
			if (item.premium) {
				findViewById<View>(R.id.view_pager).visibility = View.VISIBLE
				
				if (llCall != null) {
					llCall.visibility = if (item.hasPhone) View.VISIBLE else View.GONE
				}
				llCall.setBackgroundResource(R.drawable.btn_sold_green)
				val label = llCall.findViewWithTag<TextView>("text")
				label.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.white))
				label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_white, 0, 0, 0)
				findViewById<View>(R.id.scroll_view).visibility = View.GONE

				val vp = findViewById<ViewPager>(R.id.view_pager)
				// A negative margin of 50 pixels makes neighbouring pages overlap.
				vp.pageMargin = -50
				vp.adapter = MyPageAdapter(this, item.photos)

			} else {
				findViewById<View>(R.id.view_pager).visibility = View.GONE
				findViewById<View>(R.id.scroll_view).visibility = View.VISIBLE
				
				val llPhotos = findViewById<ViewGroup>(R.id.ll_photos)
				// Recycled rows still hold the previous item's images, so without this the photos
				// would pile up.
				llPhotos.removeAllViews()
				for (path in item.photos) {
					val img = View.inflate(context, R.layout.dashboard_image, null)
					llPhotos.addView(img)

					// A tap on a photo opens the item like a tap on the row
					img.setOnClickListener {
						// Runs the row listener set above, opening the same detail screen.
						callOnClick()
					}

					Picasso.get().load("https://classifieds.example$path").fit().into(img.findViewById<ImageView>(R.id.image))
				}
				llCall.setBackgroundResource(R.drawable.btn_outline)
				val label = llCall.findViewWithTag<TextView>("text")
				label.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.black))
				label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_black, 0, 0, 0)
				findViewById<View?>(R.id.ll_call)?.visibility = View.GONE
			}
			// This runs after both branches, so it overrides their ll_call visibility. The owner
			// never sees the call button, and everyone else sees it when the ad has a phone.
			findViewById<View?>(R.id.ll_call)?.visibility =
				if (userId == item.ownerId || !item.hasPhone) View.GONE else View.VISIBLE
			// The phone numbers returned by announceCall are stored on the item.
			findViewById<View?>(R.id.ll_call)?.setOnClickListener {
				fragment.announceCall(item.id, item.ownerName) {
					item.phoneNumbers = it
				}
			}
		}
	}
}
