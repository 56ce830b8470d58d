/*
 * Wraps a dashboard category row and exposes its view as a property.
 */
package com.dallevio.gta.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DCHolder(val view: View) : RecyclerView.ViewHolder(view)
