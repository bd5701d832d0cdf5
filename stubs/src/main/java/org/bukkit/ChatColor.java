/*
 * Stand-in for the Bukkit/Paper API, written for this project: the legacy chat formatting codes,
 * written as the section sign followed by the code character. The plugin only uses its two static
 * methods, so the stand-in holds no colour constants.
 */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    ;

    private static final char SECTION = '\u00A7';
    /** The code characters: colours 0-9 and a-f, formats k-o, reset r, and the 'x' that starts a
     *  hex colour written as six more codes. */
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern CODE = Pattern.compile("(?i)" + SECTION + "[" + CODES + "]");

    /** The text without any formatting codes; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    /** Turns altChar followed by a code character into a formatting code, e.g. "&a" into green. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
