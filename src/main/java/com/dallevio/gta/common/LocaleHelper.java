package com.dallevio.gta.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dallevio.gta.datasource.Api;

import java.util.Locale;

/**
 * Puts the app language (datasource Api.language) into a context's configuration. "ru" is Russian,
 * "uz" Uzbek in Cyrillic script and "oz" Uzbek in Latin script, so translations belong in
 * values-b+uz+Cyrl and values-b+uz+Latn (a plain values-uz serves both); values holds Russian.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Updates the context's resources to the app language and returns a context carrying it. An
     * activity calls it for the side effect as well, after a configuration change.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context) {
        Locale locale = toLocale(Api.INSTANCE.getLanguage());
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    static Locale toLocale(String language) {
        if (Api.LANGUAGE_UZ.equals(language)) {
            return new Locale.Builder().setLanguage("uz").setScript("Cyrl").build();
        }
        if (Api.LANGUAGE_OZ.equals(language)) {
            return new Locale.Builder().setLanguage("uz").setScript("Latn").build();
        }
        return new Locale(Api.LANGUAGE_RU);
    }
}
