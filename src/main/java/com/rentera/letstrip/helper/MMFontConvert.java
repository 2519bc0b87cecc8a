package com.rentera.letstrip.helper;

import com.google.myanmartools.TransliterateZ2U;

/**
 * Myanmar Zawgyi to Unicode conversion.
 */
public class MMFontConvert {

    private static TransliterateZ2U sConverter;

    private static synchronized TransliterateZ2U getConverter() {
        if (sConverter == null) {
            sConverter = new TransliterateZ2U("Zawgyi to Unicode");
        }
        return sConverter;
    }

    /**
     * Returns the Unicode form of a Zawgyi text; null gives an empty text.
     */
    public static CharSequence zawgyiToUni(String input) {
        if (input == null) {
            return "";
        }
        return getConverter().convert(input);
    }
}
