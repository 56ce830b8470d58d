/*
 * Base activity that reacts to app-wide message and news events and hides the soft keyboard when a
 * touch ends outside the focused text field. Both listeners are held in fields, so the function
 * instances given to App in onCreate are the same ones removed in onDestroy. Each acts only while
 * Api.isAuth is true. It pushes a fragment onto MainActivity or IntroActivity, whichever this
 * instance is. An empty id opens the list fragment and a non-empty one opens the detail for that
 * id.
 */
package com.dallevio.gta

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.MessageFragment
import com.dallevio.gta.ui.MessageInfoFragment
import com.dallevio.gta.ui.NewsFragment
import com.dallevio.gta.ui.NewsInfoFragment

open class MoldActivity : AppCompatActivity() {
    private val mMessageNotify: (String) -> Unit = { message_im: String ->
        if (Api.isAuth) {
            // Any other subclass ignores the event.
            when (this) {
                is MainActivity -> {
                    if (TextUtils.isEmpty(message_im)) {
                        MainActivity.addContent(this, MessageFragment.newInstance())
                    } else {
                        MainActivity.addContent(this, MessageInfoFragment.newInstance(message_im))
                    }
                }
                is IntroActivity -> {
                    if (TextUtils.isEmpty(message_im)) {
                        IntroActivity.addContent(this, MessageFragment.newInstance())
                    } else {
                        IntroActivity.addContent(this, MessageInfoFragment.newInstance(message_im))
                    }
                }
            }
        }
    }
    private val mNewsNotify: (String) -> Unit = { news_id: String ->
        if (Api.isAuth) {
            when (this) {
                is MainActivity -> {
                    if (TextUtils.isEmpty(news_id)) {
                        MainActivity.addContent(this, NewsFragment.newInstance())
                    } else {
                        MainActivity.addContent(this, NewsInfoFragment.newInstance(news_id))
                    }
                }
                is IntroActivity -> {
                    if (TextUtils.isEmpty(news_id)) {
                        IntroActivity.addContent(this, NewsFragment.newInstance())
                    } else {
                        IntroActivity.addContent(this, NewsInfoFragment.newInstance(news_id))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.addMessageListener(mMessageNotify)
        App.addNewsListener(mNewsNotify)
    }

    override fun onDestroy() {
        super.onDestroy()
        App.removeMessageListener(mMessageNotify)
        App.removeNewsListener(mNewsNotify)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        try {
            // Focus is captured before dispatch because handling the touch may move it; only a
            // field focused beforehand triggers the check.
            val v = currentFocus
            handled = super.dispatchTouchEvent(event)
            if (v is EditText) {
                val w = currentFocus ?: return handled
                val scrCoords = IntArray(2)
                w.getLocationOnScreen(scrCoords)
                // Converts raw screen coordinates into the parent's space to compare with
                // left/right/top/bottom. For example, a field at screen x 100 with left 20 and a
                // touch at rawX 50 gives x = 50 + 20 - 100 = -30, which is left of 20, so the
                // keyboard hides.
                val x = event.rawX + w.left - scrCoords[0]
                val y = event.rawY + w.top - scrCoords[1]
                // Hide the keyboard when the touch ends outside the focused field
                if (event.action == MotionEvent.ACTION_UP && (x < w.left || x >= w.right || y < w.top || y > w.bottom)) {
                    hideSoftKeyboard(this)
                }
            }
        } catch (e: Exception) {
            // Exceptions are swallowed; if dispatch itself threw, handled stays false.
            e.printStackTrace()
        }
        return handled
    }

    fun hideSoftKeyboard(activity: Activity) {
        val currentFocus = activity.getCurrentFocus()
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (currentFocus != null) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0)
        }
    }
}
