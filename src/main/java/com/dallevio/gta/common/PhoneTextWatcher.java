/*
 * Rewrites a phone field on every edit: it strips formatting characters, keeps the first three
 * digits as a "+" prefix, and groups what follows into " (area) " and dash-separated parts. The
 * listener detaches itself before setText so that its own change does not fire it again, then
 * reattaches.
 */
package com.dallevio.gta.common;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneTextWatcher implements TextWatcher {
    public static String reformat(String value) {
        // Removes parentheses, dashes and spaces but keeps "+", which afterTextChanged handles
        // separately.
        return value.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
    }

    private final EditText editText;

    public PhoneTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        editText.removeTextChangedListener(this);

        String val = reformat(s.toString());

        if (val.startsWith("+")) {
            // Every "+" is removed, not just the first, but only when the text starts with one.
            val = val.replace("+", "");
        }
        String rest = "";
        if (val.length() > 3) {
            rest = val.substring(3);
            val = val.substring(0, 3);

            try {
                // With fewer than 4 digits after the first three, rest is appended unformatted,
                // e.g. "12345" becomes "+12345".
                if (rest.length() >= 4) {
                    String local = rest;
                    rest = "";
                    String areaCode = local.substring(0, 2);
                    local = local.substring(2);
                    // Traced for "712345678901": prefix "712", area "34", local "5678901", tail
                    // "8901" split as "89-01", giving "+712 (34) 567-89-01".
                    if (local.length() >= 5) {
                        String tail = local.substring(3);
                        if (tail.length() == 4) {
                            tail = tail.substring(0, 2) + "-" + tail.substring(2);
                        }
                        local = local.substring(0, 3) + "-" + tail;
                    }

                    rest = " (" + areaCode + ") " + local;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String prefix = "";
        // Empty input leaves both parts empty, so the field is cleared rather than set to "+".
        if (!TextUtils.isEmpty(val)) {
            prefix = "+" + val;
        }

        val = prefix + rest;

        editText.setText(val);
        // The cursor always goes to the end, whatever position the edit was made at.
        editText.setSelection(val.length());
        editText.addTextChangedListener(this);
    }
}
