package com.dallevio.gta.common;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

/**
 * A small HTML builder for TextViews: b() opens bold and the next b() closes it, c(color) opens a
 * colour span that c() closes, v(text) appends escaped text, html() turns it all into styled text.
 * For example new ShortHtml().b().v("#5").b().v(" text").html() shows "#5" in bold.
 */
public class ShortHtml {

    private final StringBuilder html = new StringBuilder();
    private boolean bold = false;

    /**
     * Opens a colour span; color is "#rrggbb".
     */
    public ShortHtml c(String color) {
        html.append("<font color=\"").append(TextUtils.htmlEncode(color)).append("\">");
        return this;
    }

    /**
     * Closes the colour span opened by c(color).
     */
    public ShortHtml c() {
        html.append("</font>");
        return this;
    }

    /**
     * Appends text with HTML characters escaped; line breaks are kept. Null appends nothing.
     */
    public ShortHtml v(String value) {
        if (value != null) {
            html.append(TextUtils.htmlEncode(value).replace("\n", "<br>"));
        }
        return this;
    }

    /**
     * Toggles bold: the first call opens it, the next one closes it.
     */
    public ShortHtml b() {
        html.append(bold ? "</b>" : "<b>");
        bold = !bold;
        return this;
    }

    @SuppressWarnings("deprecation")
    public CharSequence html() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html.toString());
    }
}
