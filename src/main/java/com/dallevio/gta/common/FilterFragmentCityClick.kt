/*
 * Handles a click on the city field by opening the city picker, but first fetches the cities
 * through the fragment whenever its cached list is empty.
 */
package com.dallevio.gta.common

import android.view.View

internal class FilterFragmentCityClick(
        val fragment: FilterFragment,
        val anchor: View
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val defDialog: () -> Unit = FilterFragmentCityDialog(this)
        // Cities are loaded lazily on the first click.
        if (fragment.cityList.isEmpty()) {
            fragment.loadCity(FilterFragmentCityLoaded(this, defDialog))
        } else {
            defDialog.invoke()
        }
    }
}
