// Stand-in for the Bukkit server API: colour codes in chat text.
package org.bukkit;

public final class ChatColor
{
    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    // Turns each altChar that is followed by a colour or format code into the colour character.
    public static String translateAlternateColorCodes(char altChar, String text)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++)
        {
            if (chars[i] == altChar && CODES.indexOf(chars[i + 1]) >= 0)
            {
                // Keeps the code letter's case; Bukkit lowercases it.
                chars[i] = COLOR_CHAR;
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text)
    {
        return text.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", "");
    }
}
