/*
 * Base RecyclerView adapter that owns a row list and reports its size as the item count.
 */
package com.dallevio.gta.common

import androidx.recyclerview.widget.RecyclerView

abstract class MyAdapter<E> : RecyclerView.Adapter<MyHolder> {

    val items: ArrayList<E>

    constructor() {
        this.items = arrayListOf()
    }

    constructor(items: ArrayList<E>) {
        this.items = items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Refills the same list in place, so a list given to the constructor changes too.
     */
    fun setItems(items: Collection<E>): MyAdapter<E> {
        this.items.clear()
        this.items.addAll(items)
        return this
    }

}
