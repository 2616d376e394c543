package com.wiyun.game.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The romanisation of a name, lower case, by which friend lists are sorted and put in sections
 * (# and a to z). Chinese characters become their pinyin (pinyin4j), Latin letters lose their
 * accents, and letters of other scripts are kept as they are and so sort after z.
 */
public class PinyinHelper {
    public static String toPinyin(String name) {
        if (name == null) {
            // null gives "" rather than throwing.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.trim().toCharArray()) {
            String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
            if (readings != null && readings.length > 0) {
                // Only the first reading of a character is kept, with its tone digit removed:
                // "zhong1" gives "zhong".
                sb.append(readings[0].replaceAll("[0-9]", ""));
            } else {
                sb.append(c);
            }
        }
        // NFD splits an accented letter into the letter and a combining mark, which \p{Mn}
        // removes: "é" becomes "e".
        String plain = Normalizer.normalize(sb, Normalizer.Form.NFD).replaceAll("\\p{Mn}", "");
        // Locale.ROOT keeps the lower-casing the same whatever the device's language.
        return plain.toLowerCase(Locale.ROOT);
    }
}
