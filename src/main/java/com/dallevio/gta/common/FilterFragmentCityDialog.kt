/*
 * Shows a popup of cities anchored at the field's value text, with an all-cities entry first.
 * Picking an entry stores its id on the fragment, requests a new result count and updates the
 * label.
 */
package com.dallevio.gta.common

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.dallevio.gta.R
import com.dallevio.gta.bean.CityDataList
import uz.mold.dialog.CommandFacade
import uz.mold.dialog.Dialog

internal class FilterFragmentCityDialog(
        val click: FilterFragmentCityClick
) : () -> Unit {
    override fun invoke() {
        // The entry with an empty id stands for "all cities".
        Dialog.popup()
                .option(listOf(CityDataList("", click.fragment.getString(R.string.select_all), "", "")) + click.fragment.cityList,
                        object : CommandFacade<CityDataList> {
                            override fun getIcon(item: CityDataList): Any = R.mipmap.ic_launcher

                            override fun getName(item: CityDataList): CharSequence = item.name

                            override fun apply(item: CityDataList) {
                                // The label test below reads this field, so it must be set first.
                                // For the leading entry the id is empty, so the label shows the
                                // select_item string instead of a city name.
                                click.fragment.selectCity_id = item.id
                                click.fragment.requestFilterResultNumber()
                                click.anchor.findViewById<TextView>(R.id.tv_value).text =
                                        if (TextUtils.isEmpty(click.fragment.selectCity_id)) click.fragment.getString(R.string.select_item) else item.name
                            }

                        })
                .show(click.anchor.findViewById<View>(R.id.tv_value))
    }
}
