// Stand-in for the OTA SDK's asset locale helper (com.realsil.sdk.support.util.AssetLocale), written
// from its caller HelpActivity, which loads file:///android_asset/html-<name>/index.html: the name is
// the default locale's language code ("en", "zh", ...), "en" when it is empty.
package com.realsil.sdk.support.util;

import java.util.Locale;

public final class AssetLocale {

    public static String getLocaleName() {
        String language = Locale.getDefault().getLanguage();
        return (language == null || language.isEmpty()) ? "en" : language;
    }
}
