/*
 * Filter fragment base that handles clicks by ignoring them; subclasses may override.
 */
package com.dallevio.gta.ui

import android.view.View
import com.dallevio.gta.common.FilterFragment

open class DashboardMainFragment : FilterFragment(), View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
