/*
 * Hosts the intro guide: a ViewPager filled by GuideAdapter, with tab indicators linked through
 * setupWithViewPager. Both the skip and next buttons start MainActivity and finish the current
 * activity, so going back does not return to the guide. A page listener shows the next button only
 * on the last guide page.
 */
package com.dallevio.gta.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.common.MoldFragment
import com.google.android.material.tabs.TabLayout

class GuideFragment : MoldFragment(), Runnable {

    companion object {
        fun newInstance() = GuideFragment()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.guide, container, false)


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View?>(R.id.skip_button)?.setOnClickListener {
            // Finishing right after starting MainActivity takes the guide off the back stack.
            startActivity(Intent(activity!!, MainActivity::class.java))
            activity!!.finish()
        }
        view?.findViewById<View?>(R.id.next_button)?.setOnClickListener {
            startActivity(Intent(activity!!, MainActivity::class.java))
            activity!!.finish()
        }
        val pager: ViewPager? = view?.findViewById(R.id.pager)
        val tabs: TabLayout? = view?.findViewById(R.id.tabs)
        pager?.adapter = GuideAdapter(activity!!)
        // Links the tabs to the pager so each adapter page gets a tab, and swiping and tab
        // selection stay in step.
        tabs?.setupWithViewPager(pager)
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Index 4 is the last of GuideAdapter's five pages; if getCount changes, this
                // check must change with it. Other pages use INVISIBLE rather than GONE, so the
                // button keeps its layout space.
                if (position == 4) {
                    view?.findViewById<View>(R.id.next_button)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<View>(R.id.next_button)?.visibility = View.INVISIBLE
                }
            }
        })
    }

    override fun run() {
    }
}
