package com.dallevio.gta.ui

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.CityDataList
import uz.mold.dialog.CommandFacade
import uz.mold.dialog.Dialog

/**
 * Turns the city field into a picker: a tap shows the cities and the chosen one is written into
 * the field, its CityDataList into the field's tag (SettingFragment.request reads it back). A
 * disabled field gets no touches, so this works in edit mode only.
 */
internal class CityTouchListener(
    private val fragment: SettingFragment,
    private val et: EditText
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            App.playSound()
            // The list SettingFragment fills in reloadUserInfo is the instance one inherited from
            // FilterFragment. Cities are loaded here when that load has not filled it.
            if (fragment.cityList.isEmpty()) {
                fragment.loadCity { data ->
                    fragment.cityList.clear()
                    fragment.cityList.addAll(data)
                    if (fragment.cityList.isNotEmpty()) {
                        showCity()
                    }
                }
            } else {
                showCity()
            }
        }
        // Returning false lets the EditText still handle the touch itself, for focus and the like.
        return false
    }

    private fun showCity() {
        Dialog.popup(et, fragment.cityList, object : CommandFacade<CityDataList> {
            override fun getIcon(t: CityDataList) = R.drawable.ic_location_black
            override fun getName(t: CityDataList) = t.name
            override fun apply(v: CityDataList) {
                App.playSound()
                et.setText(v.name)
                et.tag = v
            }
        })
    }
}
