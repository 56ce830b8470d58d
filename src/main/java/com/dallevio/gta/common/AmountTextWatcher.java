package com.dallevio.gta.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class AmountTextWatcher implements TextWatcher {

    private final EditText editText;

    public AmountTextWatcher(EditText editText) {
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
        // Detaching first stops the setText below from re-entering afterTextChanged; the listener
        // is attached again at the end.
        editText.removeTextChangedListener(this);

        int inilen, endlen;
        inilen = editText.getText().length();

        String v = s.toString().replace(" ", "");

        int start = editText.getSelectionStart();

        String formatted = NumberFormatter.formatDecimal(' ', v);

        editText.setText(formatted);
        endlen = editText.getText().length();
        // The cursor moves by the change in length. With three-digit grouping, "12345" becomes "12
        // 345", so a cursor at 5 moves to 6. A cursor that the regrouping would move before the
        // start stays at the start.
        int sel = Math.max(start + (endlen - inilen), 0);

        if (sel <= editText.getText().length()) {
            editText.setSelection(sel);
        } else {
            // fall back to just before the last character
            editText.setSelection(Math.max(editText.getText().length() - 1, 0));
        }
        editText.addTextChangedListener(this);
    }
}
