/*
 * Turns SVG path data into an android.graphics.Path by splitting it into tokens and replaying each
 * command's numbers as Path calls.
 */
package llc.chinesepod.android.writing;

import android.graphics.Path;

final class SvgPathParser {

    /**
     * A non-number throws NumberFormatException, which parsePath catches to stop.
     */
    private static float toFloat(String value) {
        return Float.parseFloat(value);
    }

    // Parses absolute M, L, Q, C and Z commands; stops at the first malformed segment.
    static Path parsePath(String data) {
        Path path = new Path();
        // A letter is recognised only at the start of a token, so a command must follow a
        // separator or begin the string.
        String[] tokens = data.trim().split("[\\s,]+");
        char command = 'M';

        int idx = 0;
        while (idx < tokens.length) {
            String token = tokens[idx];
            if (token.isEmpty()) {
                idx++;
                continue;
            }
            char head = token.charAt(0);

            if (Character.isLetter(head)) {
                // A letter joined to its first number, as in "M10", is cut off, and the same index
                // is then read again as a number.
                if (token.length() > 1) {
                    tokens[idx] = token.substring(1);
                } else {
                    idx++;
                }
                command = head;
                if (head == 'Z' || head == 'z') {
                    path.close();
                }
                continue;
            }

            try {
                if (command == 'M') {
                    path.moveTo(toFloat(tokens[idx]), toFloat(tokens[idx + 1]));
                    idx += 2;
                    // Further pairs after a move become lines, as with SVG's implicit lineto.
                    command = 'L';
                } else if (command == 'L') {
                    path.lineTo(toFloat(tokens[idx]), toFloat(tokens[idx + 1]));
                    idx += 2;
                } else if (command == 'Q') {
                    path.quadTo(
                            toFloat(tokens[idx]), toFloat(tokens[idx + 1]),
                            toFloat(tokens[idx + 2]), toFloat(tokens[idx + 3]));
                    idx += 4;
                } else if (command == 'C') {
                    path.cubicTo(
                            toFloat(tokens[idx]), toFloat(tokens[idx + 1]),
                            toFloat(tokens[idx + 2]), toFloat(tokens[idx + 3]),
                            toFloat(tokens[idx + 4]), toFloat(tokens[idx + 5]));
                    idx += 6;
                } else {
                    // Lowercase relative commands other than z land here, and their numbers are
                    // skipped one token at a time.
                    idx++;
                }
            } catch (RuntimeException e) {
                // Missing operands and bad numbers both end the loop, and the path built so far is
                // returned.
                break;
            }
        }
        return path;
    }
}
