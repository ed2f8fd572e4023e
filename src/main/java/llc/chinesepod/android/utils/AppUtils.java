/*
 * Static helpers used across the app. applyToneMarks rewrites numbered pinyin as tone-marked
 * pinyin in one regex pass. sha256Hex hashes a string and formats the digest through the private
 * toHex. The two keyboard methods ask the input method service to hide the soft keyboard, and
 * showErrorToast pops a red Alerter banner. The methods keep no state, and apart from sha256Hex
 * using toHex none of them calls another.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tapadoo.alerter.Alerter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import llc.chinesepod.android.R;

public class AppUtils {

    /**
     * Formats bytes as lowercase hex, two characters per byte, so a 32-byte SHA-256 digest becomes
     * 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index<bytes.length; index++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes ff rather
            // than ffffffff.
            int value = bytes[index] & 0xFF;
            String hex = Integer.toHexString(value);
            // Values below 16 give a single digit and get a leading zero, so 10 becomes 0a and
            // every byte keeps its two-character width.
            if (hex.length() == 1) {
                builder.append("0");
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    public static String applyToneMarks(String pinyin) {
        pinyin = PinyinNormalizer.normalize(pinyin);
        
        // Tone-marked forms of each vowel for tones 1 to 4
        java.util.HashMap<Character, String[]> marks = new java.util.HashMap<>();
        marks.put('a', new String[]{"ā", "á", "ǎ", "à"});
        marks.put('e', new String[]{"ē", "é", "ě", "è"});
        marks.put('i', new String[]{"ī", "í", "ǐ", "ì"});
        marks.put('o', new String[]{"ō", "ó", "ǒ", "ò"});
        marks.put('u', new String[]{"ū", "ú", "ǔ", "ù"});
        marks.put('ü', new String[]{"ǖ", "ǘ", "ǚ", "ǜ"});
        
        // Lazy letters followed by one digit split running text into syllables, so "ni3hao3" gives
        // "ni" with 3 and then "hao" with 3. Only lowercase letters and ü count: in "Ni3" the
        // match starts at i, and the capital N is copied through unchanged.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("([a-zü]+?)([1-9])");
        java.util.regex.Matcher matcher = pattern.matcher(pinyin);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String syllable = matcher.group(1);
            int toneNum = Integer.parseInt(matcher.group(2));
            
            if (toneNum >= 1 && toneNum <= 4) {
                int targetIdx = -1;
                char charToMark = ' ';
                
                // 'a' or 'e' takes the mark, then the 'o' of "ou", otherwise the last vowel
                for (int i = 0; i < syllable.length(); i++) {
                    char c = syllable.charAt(i);
                    if (marks.containsKey(c)) {
                        charToMark = c;
                        targetIdx = i;
                        // For "hao3" the scan stops at a. For "gou3" it stops at the o before u,
                        // giving gǒu. For "liu2" it runs to the end and marks the last vowel,
                        // giving liú.
                        if (c == 'a' || c == 'e'
                                || (c == 'o' && i + 1 < syllable.length() && syllable.charAt(i + 1) == 'u')) {
                            break;
                        }
                    }
                }
                
                // If found, construct the result
                if (charToMark != ' ' && targetIdx != -1) {
                    // Tones 1 to 4 map to array indexes 0 to 3.
                    String markedVowel = marks.get(charToMark)[toneNum - 1];
                    syllable = syllable.substring(0, targetIdx) + markedVowel + syllable.substring(targetIdx + 1);
                }
                
                // Copies the unmatched text before this match, then the rewritten syllable, so the
                // tone digit is dropped from the output.
                matcher.appendReplacement(sb, syllable);
            } else if (toneNum == 5) {
                // Neutral tone: no diacritic
                matcher.appendReplacement(sb, syllable);
            } else {
                // Tone numbers above 5 are left as written
                matcher.appendReplacement(sb, matcher.group(0));
            }
        }
        // Copies whatever follows the last digit, such as a trailing syllable with no tone number.
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static void hideKeyboard(Activity context) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = context.getCurrentFocus();
        // With nothing focused, a throwaway View stands in, so getWindowToken has a receiver
        // instead of failing on null.
        if (currentFocusedView == null) {
            currentFocusedView = new View(context);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    public static void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String sha256Hex(String text) {
        // Encodes with the platform default charset before hashing.
        byte[] bytes = text.getBytes();
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws, in which case callers get null instead of an
        // exception.
        return null;
    }

    /**
     * Shows the message for 2000 ms on the red colour resource.
     */
    public static void showErrorToast(Activity parentActivity, String message) {
        Alerter
                .create(parentActivity)
                .setText(message)
                .setBackgroundColorRes(R.color.red)
                .setDuration(2000L)
                .show();
    }
}
