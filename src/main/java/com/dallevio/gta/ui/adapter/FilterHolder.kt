/*
 * Holds a filter row view for FilterAdapter and BrandPickerAdapter.
 */
package com.dallevio.gta.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FilterHolder(view: View) : RecyclerView.ViewHolder(view)
