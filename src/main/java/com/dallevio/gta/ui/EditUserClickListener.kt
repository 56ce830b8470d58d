package com.dallevio.gta.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dallevio.gta.R

/**
 * Puts the profile form into edit mode, the inverse of the disabled state set in
 * SettingFragment.reloadUserInfo: the fields are enabled, the save button shows, the edit button
 * hides, and a tap on the avatar opens the gallery (the result comes back to
 * SettingFragment.onActivityResult under OPEN_GALLERY).
 */
internal class EditUserClickListener(private val fragment: SettingFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val view = fragment.view
        view?.findViewById<View>(R.id.iv_edit_user)?.visibility = View.GONE
        view?.findViewById<View>(R.id.ll_change_save)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tv_user_name)?.isEnabled = true
        view?.findViewById<TextView>(R.id.tv_birthday)?.isEnabled = true
        view?.findViewById<TextView>(R.id.tv_city)?.isEnabled = true
        view?.findViewById<TextView>(R.id.tv_password)?.isEnabled = true
        view?.findViewById<TextView>(R.id.tv_password_confirm)?.isEnabled = true
        view?.findViewById<TextView>(R.id.tv_ucard)?.isEnabled = true
        view?.findViewById<View>(R.id.enable_push)?.isEnabled = true
        view?.findViewById<View>(R.id.iv_user_image)?.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            fragment.startActivityForResult(
                Intent.createChooser(intent, fragment.getString(R.string.select_item)),
                SettingFragment.OPEN_GALLERY
            )
        }
    }
}
