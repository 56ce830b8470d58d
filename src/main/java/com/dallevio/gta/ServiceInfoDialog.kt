/*
 * Bottom sheet showing an auto service's title, address and phone numbers. Tapping it dismisses
 * the sheet and opens DealerInfoFragment through MainActivity.addContent, passing the optional
 * location.
 */
package com.dallevio.gta

import android.app.Dialog
import android.location.Location
import android.view.View
import android.widget.TextView
import com.dallevio.gta.ui.DealerInfoFragment
import uz.mold.dialog.bottom_sheet.BottomSheetDialog

class ServiceInfoDialog : BottomSheetDialog() {
    /**
     * Must be set before the view is created; it is dereferenced with !! there and in the click
     * handler.
     */
    var item: AutoServiceYaMapItem? = null
    var location: Location? = null

    override fun onCreateContentView(dialog: Dialog?, style: Int): View {
        val view = View.inflate(activity, R.layout.auto_service_item, null)
        view.findViewById<TextView>(R.id.tv_title).apply {
            text = item!!.title
        }
        view.findViewById<TextView>(R.id.tv_address).apply {
            text = item!!.address
        }
        view.findViewById<TextView>(R.id.tv_phone_number).apply {
            // One number per line; a null list leaves the text null.
            text = item!!.phoneNumbers?.joinToString("\n")
        }
        view.setOnClickListener {
            dismiss()
            MainActivity.addContent(activity!!, DealerInfoFragment.newInstance(item!!.id, DealerInfoFragment.SERVICE, location))
        }
        return view
    }
}
