/*
 * Plain RecyclerView view holder that wraps a row view.
 */
package com.dallevio.gta.common

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MyHolder constructor(view: View) : RecyclerView.ViewHolder(view)
