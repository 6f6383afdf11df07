/*
 * Maps a stored language setting to a Locale and applies it to the JVM default and the app's
 * resource configuration. syncSystemLanguage compares the system locale with the last one it saw,
 * kept under lastLang through PrefsUtils, and on first run or change writes a short code to
 * app_language in the default SharedPreferences, which getPreferredLocale reads back before
 * applyLocale applies it.
 */
package com.EvbeDor.cutoutpaste.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleUtils {

    //applies the preferred locale and returns a context configured with it
    public static Context applyLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getPreferredLocale(context);
        Locale.setDefault(locale);
        // When the locale already matches, the configuration is left alone and the given context
        // is returned unchanged.
        if(!configuration.locale.equals(locale)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                // On API 17 and later the returned context carries the new locale; on older
                // versions the configuration is changed in place and the same context comes back.
                context = context.createConfigurationContext(configuration);
            } else {
                configuration.locale = locale;
            }
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    public static Locale getPreferredLocale(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to English when no language was stored.
        String language = preferences.getString("app_language", "en");
        Locale locale = null;
        switch(language) {
            // The region-qualified codes need explicit locales; new Locale("zh-CN") would take the
            // whole string as the language.
            case "zh-CN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "ko-KR":
                locale = Locale.KOREA;
                break;
            default:
                locale = new Locale(language);
        }
        return locale;
    }

    //checks if system language has changed
    public static void syncSystemLanguage(Context context) {
        String prevLang = (String) PrefsUtils.getPreference(context, "lastLang","");
        // Locale.toString gives codes such as zh_CN or pt_BR, the form storeLanguageCode matches
        // on.
        String lang = Resources.getSystem().getConfiguration().locale.toString();
        // An empty stored value means first run; both branches record the current system language
        // and re-apply it.
        if (prevLang == null || prevLang.isEmpty()) {
            PrefsUtils.putPreference(context, "lastLang", lang);
            storeLanguageCode(context, lang);
        } else if (!prevLang.equals(lang)) {
            PrefsUtils.putPreference(context, "lastLang", lang);
            storeLanguageCode(context, lang);
        }
    }

    private static void storeLanguageCode(Context context, String code) {
        String shortCode = "en";
        // Prefix matches reduce a system code to a supported one: pt_BR becomes pt and in_ID
        // becomes id, while Chinese and Korean only match zh_CN and ko_KR exactly, and anything
        // unlisted falls back to en.
        if(code.startsWith("en")) shortCode = "en";
        else if(code.startsWith("es")) shortCode = "es";
        else if(code.startsWith("in")) shortCode = "id";
        else if(code.equals("zh_CN")) shortCode = "zh-CN";
        else if(code.startsWith("fr")) shortCode = "fr";
        else if(code.startsWith("de")) shortCode = "de";
        else if(code.startsWith("it")) shortCode = "it";
        else if(code.startsWith("ja")) shortCode = "ja";
        else if(code.equals("ko_KR")) shortCode = "ko-KR";
        else if(code.startsWith("pt")) shortCode = "pt";
        else if(code.startsWith("ru")) shortCode = "ru";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("app_language", shortCode).apply();
        // The returned context is discarded; only the default locale and the resource
        // configuration change.
        applyLocale(context);
    }
}
