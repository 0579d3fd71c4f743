/*
 * Keeps the app's chosen language in a static field and applies it to the JVM default locale and
 * to Android resource configurations. detectSystemLocale fills the stored preference from the
 * device locale when none exists. initLanguage, called directly or lazily through
 * getCurrentLocale, reads that preference, falls back to the configured default, and pushes the
 * locale into resources. applyLanguage switches the language, saving it locally and to the server
 * preference. The enum's constructors fill a shared map from server code to constant, which is
 * used for lookups from both stored strings and server values.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.utils.ElvavoLocaleUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanguageUtil
{
    final static private String logTag = "LanguageUtil";
    /**
     * Filled by the enum constructors, one entry per constant, keyed by its server code.
     */
    final private static Map<String, AVAILABLE_LOCALE> localeByServerString = Maps.newHashMap();
    /**
     * Returns a raw Map, so callers cast each value back to AVAILABLE_LOCALE; the enum
     * constructors reach the map through this accessor.
     */
    static Map getServerCodeMap() {
        return localeByServerString;
    }
    /**
     * Null until initLanguage or setCurrentLocale assigns it; getCurrentLocale treats null as not
     * yet initialised.
     */
    private static AVAILABLE_LOCALE currentLocale = null;

    /**
     * Languages the app can be switched to, registered by the code sent to the server.
     */
    public enum AVAILABLE_LOCALE
    {
        en (Locale.ENGLISH, "English", "en"),
        zh_cn(Locale.SIMPLIFIED_CHINESE, "\u7B80\u4F53\u4E2D\u6587", "zh_cn"),
        zh(Locale.TRADITIONAL_CHINESE, "\u7E41\u9AD4\u4E2D\u6587", "zh"),
        ja(Locale.JAPANESE, "\u65E5\u672C\u8A9E", "ja"),
        ko(Locale.KOREAN, "\uD55C\uAD6D\uC758", "ko"),
        es(new Locale("es"), "Espa\u00F1ol", "es"),
        fr(Locale.FRENCH, "Fran\u00E7ais", "fr"),
        id(new Locale("in", "ID"), "Bahasa Indonesia", "id"),
        ar(new Locale("ar"), "\u0627\u0644\u0639\u0631\u0628\u064A\u0629", "ar"),
        th(new Locale("th", "TH"), "\u0E20\u0E32\u0E29\u0E32\u0E44\u0E17\u0E22", "th"),
        vi(new Locale("vi"), "Ti\u1EBFng Vi\u1EC7t", "vi"),
        pt_br(new Locale("pt","BR"), "Portugu\u00EAs", "pt-br"),
        bs(new Locale("bs"), "Bosna", "bs"),
        hr(new Locale("hr"), "Hrvatska", "hr"),
        pt(new Locale("pt"), "Portugu\u00EAs", "pt"),
        sr(new Locale("sr"), "\u0421\u0440\u0431\u0438\u0458\u0430", "sr"),
        fa(new Locale("fa"), "\u0641\u0627\u0631\u0633\u06CC", "fa");

        public Locale getLocale() { return mLocale; }
        public String getDisplayName() { return mDisplayStr; }
        public String getServerString() { return mServerStringCode; }

        /**
         * Looks up the map filled by the constructors, and an unknown or null code falls back to
         * en. For example, "pt-br" gives pt_br, but "pt_br" gives en because the server code uses
         * a hyphen.
         */
        public static AVAILABLE_LOCALE fromServerString(String serverString) {
            AVAILABLE_LOCALE result = (AVAILABLE_LOCALE) getServerCodeMap().get(serverString);
            if (result == null) {
                return en;
            } else {
                return result;
            }
        }

        private Locale mLocale;
        private String mDisplayStr;
        private String mServerStringCode;

        /**
         * Runs once per constant when the enum is initialised. Map.put returns the previous holder
         * of the code, so a non-null result means two constants share a code, and the later one is
         * kept in the map.
         */
        AVAILABLE_LOCALE (Locale locale, String displayStr, String serverStringCode) {
            mLocale = locale;
            mDisplayStr = displayStr;
            mServerStringCode = serverStringCode;
            if (getServerCodeMap().put(serverStringCode, this) != null) {
                Log.wtf("Duplicated server string code. Please check your code!!!");
            }
        }
    }

    /**
     * Initialises lazily. The method is synchronized on the class, like initLanguage, so
     * concurrent first callers go through initialisation one at a time.
     */
    public synchronized static AVAILABLE_LOCALE getCurrentLocale(Context context, ElvavoConnectMassMarket massMarket) {
        if (currentLocale == null) {
            initLanguage(context, massMarket);
        }
        return currentLocale;
    }

    /**
     * Only assigns the static field; unlike applyLanguage, it does not save the choice or touch
     * resources.
     */
    public static void setCurrentLocale(AVAILABLE_LOCALE locale) {
        Log.info(logTag, "setLanguage to "+locale);
        currentLocale = locale;
    }


    /**
     * Resolves currentLocale from the stored preference if it is not yet set. Then, whether or not
     * it was just resolved, it makes the JVM default locale, the given context's resources and the
     * application's resources match it.
     */
    public synchronized static void initLanguage(Context context, ElvavoConnectMassMarket massMarket) {
        Log.info(logTag, "initLanguage");
        if (currentLocale == null) {
            AVAILABLE_LOCALE defaultLocale = ConfigUtils.getDefaultLocale();
            // The stored value may be a server code or an enum name; when it is absent, the
            // default locale's enum name is used.
            String localeStr = PrefStore.getString("com.elvavo.application.language.string", defaultLocale.name());
            try {
                // applyLanguage stores the server string code (e.g. "pt-br"), other paths store the enum name
                AVAILABLE_LOCALE storedLocale = localeStr == null ? null : (AVAILABLE_LOCALE) getServerCodeMap().get(localeStr);
                // The server-code lookup comes first, then valueOf on the enum name. For example,
                // "pt-br" is found in the map directly, while "pt_br" misses the map and resolves
                // through valueOf. A string that matches neither throws, the exception is logged,
                // and currentLocale stays null.
                setCurrentLocale(storedLocale != null ? storedLocale : AVAILABLE_LOCALE.valueOf(localeStr));
            }catch (Exception e){
                Log.w("Error on read config language. Use defaultLocale.", e);
            }
            // Covers both an unreadable preference and a locale the configuration disables.
            // applyLanguage then overwrites the preference with the default's server code and
            // sends it to the server, so the fallback persists.
            if (currentLocale == null || !ConfigUtils.isLocaleEnabled(currentLocale)) {
                Log.info("User system default language is not supported. - "+currentLocale);
                setCurrentLocale(defaultLocale);
                applyLanguage(context, currentLocale,  massMarket);
            }
        }
        // Each update below is skipped when the locale already matches, so repeated calls change
        // nothing.
        if (!ElvavoLocaleUtil.isSameLocale(Locale.getDefault(), currentLocale.getLocale())) {
            Locale.setDefault(currentLocale.getLocale());
        }

        Configuration config = context.getResources().getConfiguration();
        if (!ElvavoLocaleUtil.isSameLocale(config.locale, currentLocale.getLocale())) {
            config.locale = currentLocale.getLocale();
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        }
        // Repeats the same check for the application-wide resources, which are reached through
        // ApplicationClass rather than through the passed context.
        Resources appRes = ApplicationClass.getInstance().getResources();
        Configuration appConfig = appRes.getConfiguration();
        if (!ElvavoLocaleUtil.isSameLocale(appConfig.locale, currentLocale.getLocale())) {
            appConfig.locale = currentLocale.getLocale();
            appRes.updateConfiguration(appConfig, appRes.getDisplayMetrics());

        }

    }

    /**
     * Switches the language at once. It saves the server code, then sets currentLocale, the JVM
     * default and the context's resource locale, and finally sets and commits the server language
     * preference. Any exception from the server step is logged and swallowed, so the local switch
     * stands even if the server update fails; the commit callback ignores its result.
     */
    public static void applyLanguage(Context context, AVAILABLE_LOCALE language, ElvavoConnectMassMarket massMarket) {
        String localeStr = language.getServerString();
        PrefStore.putString("com.elvavo.application.language.string", localeStr);
        Configuration config = context.getResources().getConfiguration();
        setCurrentLocale(language);
        Locale.setDefault(language.getLocale());
        config.locale = language.getLocale();
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        try {
            ClientPreferences.languagePreference.setValue(localeStr);
            ClientPreferences.languagePreference.setPendingValue(localeStr);
            ClientPreference.commit(massMarket, new ClientPreference.ClientPreferenceCallback() {
                @Override
                public void onResult(boolean success) {

                }
            });
        } catch (Exception e) {
            Log.error("Failed to update language to server");
        }
    }

    /**
     * Fills the preference from the device locale only when no language string is stored yet. It
     * writes enum names, which initLanguage accepts through valueOf.
     */
    public static void detectSystemLocale() {
        String localeStr = PrefStore.getString("com.elvavo.application.language.string", (String) null);
        if (!TextUtils.isEmpty(localeStr)) {
            Log.info("Already set a language. Not loading system default locale.");
            return;
        }
        Resources systemRes = Resources.getSystem();
        Locale systemLocale =  null;
        if (systemRes != null) {
            systemLocale =  systemRes.getConfiguration().locale;
        }
        // Without a system locale, English is stored so that later runs skip detection.
        if (systemLocale == null ) {
            PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.en.name());
            Log.wtf("systemLocale is null!!");
            return;
        }

        // The prefix branches test only systemLocale, not the loop constant, so they decide on the
        // first pass unless the device locale exactly equals English. Exact matches against later
        // constants are reached only when no prefix matches. For example, "zh_TW" fails the en
        // match and the "zh_CN" test, then stores zh; "de_DE" matches nothing, so nothing is
        // stored and initLanguage later uses the configured default.
        for (AVAILABLE_LOCALE availableLocale : AVAILABLE_LOCALE.values()) {
            if (ElvavoLocaleUtil.isSameLocale(systemLocale, availableLocale.getLocale())) {
                PrefStore.putString("com.elvavo.application.language.string", availableLocale.name());
                break;
            } else if (systemLocale.toString().startsWith("zh_CN")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.zh_cn.name());
                break;
            } else if (systemLocale.toString().startsWith("zh")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.zh.name());
                break;
            } else if (systemLocale.toString().startsWith("ja")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.ja.name());
                break;
            } else if (systemLocale.toString().startsWith("ko")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.ko.name());
                break;
            } else if (systemLocale.toString().startsWith("ar")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.ar.name());
                break;
            } else if (systemLocale.toString().toLowerCase().startsWith("pt_br")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.pt_br.name());
                break;
            } else if (systemLocale.toString().toLowerCase().startsWith("pt")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.pt.name());
                break;
            } else if (systemLocale.toString().startsWith("fr")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.fr.name());
                break;
            } else if (systemLocale.toString().startsWith("es")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.es.name());
                break;
            } else if (systemLocale.toString().startsWith("id") || systemLocale.toString().startsWith("in")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.id.name());
                break;
            } else if (systemLocale.toString().startsWith("fr")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.fr.name());
                break;
            } else if (systemLocale.toString().startsWith("th")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.th.name());
                break;
            } else if (systemLocale.toString().startsWith("vi")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.vi.name());
                break;
            } else if (systemLocale.toString().startsWith("fa")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.fa.name());
                break;
            } else if (systemLocale.toString().startsWith("bs")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.bs.name());
                break;
            } else if (systemLocale.toString().startsWith("hr")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.hr.name());
                break;
            } else if (systemLocale.toString().startsWith("sr")) {
                PrefStore.putString("com.elvavo.application.language.string", AVAILABLE_LOCALE.sr.name());
                break;
            }
        }
    }

    /**
     * Compile a list of supported locales: those enabled in the configuration that are also
     * available on the system.
     *
     * @return A List of the Locales we support
     */

    public static List<AVAILABLE_LOCALE> getSupportedLocales() {

        Locale[] systemLocales = Locale.getAvailableLocales();

        // Starts from every constant enabled in the configuration, in enum order.
        List<AVAILABLE_LOCALE> supportedList = Lists.newArrayList();
        for (AVAILABLE_LOCALE locale : AVAILABLE_LOCALE.values()) {
            if (ConfigUtils.isLocaleEnabled(locale)) {
                supportedList.add(locale);
            }
        }

        //Get a set of the system locales
        Set<String> unSupportedSet = Sets.newHashSet();
        // Arabic is kept whatever the system lists, and any system locale starting with "ar"
        // collapses to plain "ar".
        unSupportedSet.add("ar"); //Always support Arabic
        for (Locale systemLocale : systemLocales) {
            if (systemLocale.toString().startsWith("ar")) {
                unSupportedSet.add("ar");
            } else {
                // Normalises a locale string: the first regex drops a suffix after "_#", and the
                // second removes a middle segment. For example, "sr_RS_#Latn" becomes "sr_RS", and
                // "ja_JP_JP" becomes "ja_JP".
                unSupportedSet.add(systemLocale.toString().replaceAll("_#.*", "").replaceAll("_.+(?=_)", ""));
            }

        }
        List<AVAILABLE_LOCALE> toBeRemoveList = Lists.newArrayList();


        for (AVAILABLE_LOCALE supportedLocale : supportedList) {

            // Each enabled constant's locale is normalised the same way and kept only if the
            // result appears among the system strings. For example, th becomes "th_TH" and needs a
            // system "th_TH" entry, while ar always passes.
            if (!unSupportedSet.contains(supportedLocale.getLocale().toString().replaceAll("_#.*", "").replaceAll("_.+(?=_)", ""))) {
                toBeRemoveList.add(supportedLocale);
            }
        }
        // Removal happens after the loop, so supportedList is not changed while it is being
        // iterated.
        supportedList.removeAll(toBeRemoveList);

        return supportedList;
    }
}
