package com.wiyun.game.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The romanisation of a name, lower case, by which friend lists are sorted and put in sections
 * (# and a to z). Latin letters lose their accents; letters of other scripts are kept as they are
 * and so sort after z.
 */
public class PinyinHelper {
    public static String toPinyin(String name) {
        if (name == null) {
            return "";
        }
        String plain = Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replaceAll("\\p{Mn}", "");
        return plain.toLowerCase(Locale.ROOT);
    }
}
