/*
 * Unit tests of StrokeMatcher.validateStroke and StrokeMatcher.diagnose against a two-stroke
 * character: a horizontal stroke followed by a vertical one, each of five points. Drawn input is
 * made by trace, which shifts every reference point slightly, so a match has to tolerate small
 * offsets. The cases check a forward match, a reversed stroke, the wrong stroke reported as an
 * order problem with its index, a short stroke, a stroke whose points never move, and a stroke
 * index past the end.
 */
package llc.chinesepod.android.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StrokeMatcherTest {

    // a horizontal stroke over a vertical one, in the 1024-unit box the stroke data uses
    static final double[][] HORIZONTAL = {{100, 500}, {300, 500}, {500, 500}, {700, 500}, {900, 500}};
    static final double[][] VERTICAL = {{500, 100}, {500, 300}, {500, 500}, {500, 700}, {500, 900}};
    static final List<double[][]> CHARACTER = Arrays.asList(HORIZONTAL, VERTICAL);

    /**
     * Shifts every point by +10 in x and -10 in y: {100, 500} becomes {110, 490}.
     */
    static List<double[]> trace(double[][] points) {
        List<double[]> drawn = new ArrayList<>();
        for (double[] p : points) {
            drawn.add(new double[]{p[0] + 10, p[1] - 10});
        }
        return drawn;
    }

    @Test
    public void aStrokeAlongTheReferenceMatches() {
        // Checked as stroke 0, the shifted horizontal line matches and is not reversed.
        StrokeMatcher.MatchResult result = StrokeMatcher.validateStroke(trace(HORIZONTAL), CHARACTER, 0, false);
        assertTrue(result.matched);
        assertFalse(result.reversed);
    }

    @Test
    public void aStrokeDrawnBackwardsIsReportedAsReversed() {
        List<double[]> backwards = trace(HORIZONTAL);
        Collections.reverse(backwards);
        // The same points in reverse order do not match but set reversed, and passing that flag to
        // diagnose yields BACKWARDS.
        StrokeMatcher.MatchResult result = StrokeMatcher.validateStroke(backwards, CHARACTER, 0, false);
        assertFalse(result.matched);
        assertTrue(result.reversed);
        assertEquals(StrokeMatcher.StrokeProblem.BACKWARDS,
                StrokeMatcher.diagnose(backwards, CHARACTER, 0, result.reversed).problem);
    }

    @Test
    public void theWrongStrokeFailsAndIsDiagnosedAsOrder() {
        List<double[]> drawn = trace(VERTICAL);
        // A vertical line drawn where stroke 0 is expected fails, and diagnose reports ORDER with
        // index 1, the stroke it actually fits.
        assertFalse(StrokeMatcher.validateStroke(drawn, CHARACTER, 0, false).matched);
        StrokeMatcher.OrderResult order = StrokeMatcher.diagnose(drawn, CHARACTER, 0, false);
        assertEquals(StrokeMatcher.StrokeProblem.ORDER, order.problem);
        assertEquals(1, order.index);
    }

    @Test
    public void aShortStartIsIncompleteAndRepeatedPointsAreNoStroke() {
        // Only 100 to 300 of the 100 to 900 horizontal line, a quarter of its length, so it is
        // diagnosed as INCOMPLETE.
        List<double[]> half = trace(new double[][]{{100, 500}, {200, 500}, {300, 500}});
        assertEquals(StrokeMatcher.StrokeProblem.INCOMPLETE, StrokeMatcher.diagnose(half, CHARACTER, 0, false).problem);
        // Three identical points with no offset and no length, which must not match.
        List<double[]> dot = Arrays.asList(new double[]{100, 500}, new double[]{100, 500}, new double[]{100, 500});
        assertFalse(StrokeMatcher.validateStroke(dot, CHARACTER, 0, false).matched);
        // Index 5 is beyond the character's two strokes, so diagnose returns UNKNOWN.
        assertEquals(StrokeMatcher.StrokeProblem.UNKNOWN, StrokeMatcher.diagnose(half, CHARACTER, 5, false).problem);
    }
}
