/*
 * Tells whether a string is null or has no characters at all.
 */
package com.symeza.symeza.cn_lh_10041;

public class StringUtil {
    /** null or "" */
    public static boolean isEmpty(final String value) {
        return value == null || value.length() == 0;
    }
}
