package com.elvavo.utils;

import java.util.Locale;

public class ElvavoLocaleUtil {
    /*
     * @param locale1 source locale
     * @param locale2 the locale to compare to source locale
     * @return true: when the language are equivalent!
     */
    public static boolean isSameLocale(Locale locale1, Locale locale2){
        if(locale1 == null){
            return locale2 == null;
        }
        if(locale2 == null){
            return false;
        }
        // Drops the script or extension tail, then any middle segment. "zh_TW_#Hant" becomes
        // "zh_TW", and "en_US_POSIX" becomes "en_POSIX".
        String ID1 = locale1.toString().replaceAll("_#.*", "").replaceAll("_.+(?=_)", "");
        String ID2 = locale2.toString().replaceAll("_#.*", "").replaceAll("_.+(?=_)", "");
        return ID1.equals(ID2);
    }
}
