/*
 * Holds one brand row's view for a RecyclerView, adding no behavior.
 */
package com.dallevio.gta.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class BrandHolder(view : View) : RecyclerView.ViewHolder(view) {
}
