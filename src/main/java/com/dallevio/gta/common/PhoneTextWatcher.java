package com.dallevio.gta.common;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneTextWatcher implements TextWatcher {
    /**
     * Strips the mask characters so an already formatted value can be rebuilt from its digits and
     * a leading '+'.
     */
    public static String reformat(String value) {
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

        // The check is only for a leading '+', but when it passes every '+' is removed. The prefix
        // is added back below.
        if (val.startsWith("+")) {
            val = val.replace("+", "");
        }
        String dest2 = "";
        // Digits are grouped 3, 2, 3, 2, 2, e.g. "123456789012" becomes "+123 (45) 678-90-12".
        if (val.length() > 3) {
            dest2 = val.substring(3);
            val = val.substring(0, 3);

            try {
                // With fewer than 4 digits after the first three, dest2 is appended unformatted,
                // e.g. "12345" becomes "+12345".
                if (dest2.length() >= 4) {
                    String temp = dest2;
                    dest2 = "";
                    String temp2 = temp.substring(0, 2);
                    temp = temp.substring(2);
                    if (temp.length() >= 5) {
                        String temp3 = temp.substring(3);
                        if (temp3.length() == 4) {
                            temp3 = temp3.substring(0, 2) + "-" + temp3.substring(2);
                        }
                        temp = temp.substring(0, 3) + "-" + temp3;
                    }

                    dest2 = " (" + temp2 + ") " + temp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String premfix = "";
        if (!TextUtils.isEmpty(val)) {
            premfix = "+" + val;
        }

        val = premfix + dest2;

        editText.setText(val);
        // The cursor always goes to the end, even after an edit in the middle.
        editText.setSelection(val.length());
        editText.addTextChangedListener(this);
    }
}
