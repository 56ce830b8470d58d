// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): wraps the view a placemark shows.
package com.yandex.runtime.ui_view;

import android.view.View;

public class ViewProvider {
    private final View view;

    public ViewProvider(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
