/*
 * Callback for the city load: it replaces the fragment's cached city list with the result and then
 * opens the city picker.
 */
package com.dallevio.gta.common

import com.dallevio.gta.bean.CityDataList

internal class FilterFragmentCityLoaded(
        val click: FilterFragmentCityClick,
        val defDialog: () -> Unit
) : (List<CityDataList>) -> Unit {
    override fun invoke(resultCity: List<CityDataList>) {
        click.fragment.cityList.clear()
        click.fragment.cityList.addAll(resultCity)
        defDialog.invoke()
    }
}
