/*
 * Empty bodies for beforeTextChanged and onTextChanged leave afterTextChanged abstract, so an
 * anonymous subclass overrides just that one.
 */
package com.dallevio.gta.common;

import android.text.TextWatcher;

/**
 * TextWatcher whose subclasses implement only afterTextChanged.
 */
public abstract class MyTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
