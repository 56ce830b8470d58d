// Stand-in for the stfalcon frescoimageviewer library, which no registry serves: shows the images
// of the given URLs full screen in a dialog, one page each (a ViewPager of ImageViews loaded with
// Picasso), starting at the start position. The Fresco hierarchy builder is taken and ignored.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Builder holds the URLs, start page and status-bar choice; show() puts a black ViewPager in a
 * themed Dialog and jumps to the start page without animation.
 */
public class ImageViewer {

    public static class Builder {
        private final Context context;
        private final List<String> urls;
        private boolean hideStatusBar = true;
        private int startPosition;

        public Builder(Context context, List<String> urls) {
            this.context = context;
            this.urls = urls;
        }

        public Builder setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder builder) {
            return this;
        }

        public Builder hideStatusBar(boolean hide) {
            hideStatusBar = hide;
            return this;
        }

        public Builder setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public void show() {
            Dialog dialog = new Dialog(context, hideStatusBar
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar);
            ViewPager pager = new ViewPager(context);
            pager.setBackgroundColor(Color.BLACK);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return urls.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // A plain ImageView gives no pinch zoom here, unlike the library's zoomable
                    // Fresco pages.
                    ImageView image = new ImageView(container.getContext());
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Picasso.get().load(urls.get(position)).into(image);
                    container.addView(image);
                    return image;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition, false);
            dialog.setContentView(pager);
            dialog.show();
        }
    }
}
