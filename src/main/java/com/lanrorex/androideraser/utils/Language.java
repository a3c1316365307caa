package com.lanrorex.androideraser.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Language {

    /**
     * Applies the language code (for example "en" or "de") to the context's resources, so strings
     * loaded afterwards come in that language.
     */
    public static void load(Context context, String code) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(new Locale(code));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
