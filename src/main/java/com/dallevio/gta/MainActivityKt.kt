package com.dallevio.gta

import android.view.View

/**
 * Every click plays the app sound before the given handler runs.
 */
fun View.setOnClickListener(onClickListener : (View) -> Unit) {
    setOnClickListener {
        App.playSound()
        onClickListener(it)
    }
}
