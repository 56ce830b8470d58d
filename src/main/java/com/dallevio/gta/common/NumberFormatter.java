/*
 * Turns digit strings or numbers into grouped text using the default locale's number format, with
 * only the grouping separator replaced by the caller's character.
 */
package com.dallevio.gta.common;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.IllegalFormatException;
import java.util.Locale;

public class NumberFormatter {


    /**
     * Formats a number with the default locale, using the given grouping separator.
     */
    public static String formatDecimal(char groupingSeparator, String number) throws IllegalFormatException {
        // Empty or null input gives an empty result; any other text must parse as a long, so a
        // space or sign in the wrong place throws.
        if (TextUtils.isEmpty(number)) return "";
        return formatDecimal(groupingSeparator, Long.parseLong(number));
    }

    public static String formatDecimal(char groupingSeparator, Number number) throws IllegalFormatException {

        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        // The cast assumes the locale's instance is a DecimalFormat; with ' ' and three-digit
        // grouping, 1234567 formats as "1 234 567".
        DecimalFormat df = (DecimalFormat) formatter;

        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(groupingSeparator);

        df.setDecimalFormatSymbols(symbols);

        return df.format(number);
    }

}
