/*
 * Stand-in for the Bukkit/Paper API, written for this project: the legacy chat formatting codes,
 * written as the section sign followed by the code character.
 */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'),
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    MAGIC('k'),
    BOLD('l'),
    STRIKETHROUGH('m'),
    UNDERLINE('n'),
    ITALIC('o'),
    RESET('r');

    private static final char SECTION = '\u00A7';
    /** A code, or the 'x' that starts a hex colour written as six more codes. */
    private static final Pattern CODE = Pattern.compile("(?i)" + SECTION + "[0-9a-fk-orx]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The text without any formatting codes; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    /** Turns altChar followed by a code character into a formatting code, e.g. "&a" into green. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && isCode(Character.toLowerCase(chars[i + 1]))) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    private static boolean isCode(char c) {
        if (c == 'x') {
            return true;
        }
        for (ChatColor color : values()) {
            if (color.code == c) {
                return true;
            }
        }
        return false;
    }
}
