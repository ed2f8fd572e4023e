package llc.chinesepod.android.utils;

/**
 * Brings numbered pinyin to the form AppUtils.applyToneMarks reads: CEDICT's "u:" and the typed
 * "v" both become ü, so "nu:3" and "nv3" read as "nü3".
 */
public class PinyinNormalizer {

    public static String normalize(String pinyin) {
        return pinyin.replace("u:", "ü").replace('v', 'ü');
    }
}
