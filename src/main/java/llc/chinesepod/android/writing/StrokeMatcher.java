/*
 * Decides whether a drawn stroke, given as a list of points, matches the expected reference stroke
 * of a character, and classifies why it did not. validateStroke drops repeated points and calls
 * matchStroke, which first applies a cheap average-distance gate and then endpoint, direction,
 * shape and length tests. Shape is compared after normalize has moved both paths into a common
 * frame, using Fréchet distance over a few small rotations. If a later reference stroke fits the
 * drawing more closely, the test is rerun with tighter limits. diagnose turns a failure into a
 * StrokeProblem.
 */
package llc.chinesepod.android.writing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StrokeMatcher {

    /**
     * The limits are in the coordinate units of the drawn and reference points; ORDER_THRESHOLD
     * works out to 170.
     */
    private static final double VALID_THRESHOLD = 350;
    private static final double CLOSE_THRESHOLD = 250;
    private static final double ORDER_THRESHOLD = VALID_THRESHOLD - 180;

    /**
     * Also used by diagnose as the share of the reference length below which a drawing counts as
     * too short.
     */
    private static final double RETRY_DROP_FACTOR = 0.6;

    private static final double LENGTH_MINIMUM_RATIO = 0.35;

    // Small rotations of the reference tried when comparing shapes.
    private static final double[] ROTATION_ANGLES = {
            Math.PI / 16,
            Math.PI / 32,
            0,
            -Math.PI / 32,
            -Math.PI / 16,
    };

    /**
     * Result of one matchStroke call. reversed is set only when the forward drawing failed but the
     * reversed one passed, and distance is the average nearest-vertex gap, which validateStroke
     * uses to rank strokes.
     */
    private static final class ShapeCandidate {
        final boolean matched;
        final boolean reversed;
        final double distance;

        ShapeCandidate(boolean matched, boolean reversed, double distance) {
            this.matched = matched;
            this.reversed = reversed;
            this.distance = distance;
        }
    }

    static double distance(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static double[] subtract(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1]};
    }

    private static boolean samePoint(double[] a, double[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }

    static double pathLength(List<double[]> points) {
        double total = 0;
        for (int idx = 1; idx < points.size(); idx++) {
            total += distance(points.get(idx), points.get(idx - 1));
        }
        return total;
    }

    // Moves "to" further along the direction from "from" to "to" by the given amount (negative moves back).
    private static double[] pointBeyond(double[] from, double[] to, double by) {
        double[] seg = subtract(to, from);
        double magnitude = Math.hypot(seg[0], seg[1]);
        // A zero-length segment has no direction, so the same endpoint array is returned.
        if (magnitude == 0) {
            return to;
        }
        double scale = by / magnitude;
        return new double[]{to[0] + seg[0] * scale, to[1] + seg[1] * scale};
    }

    // Inserts points so that no two consecutive points are farther apart than maxStep.
    private static List<double[]> interpolate(List<double[]> points, double maxStep) {
        List<double[]> result = new ArrayList<>();
        result.add(points.get(0));
        for (int index = 1; index < points.size(); index++) {
            double[] last = result.get(result.size() - 1);
            double[] current = points.get(index);
            double gap = distance(current, last);
            // The gap is split into equal steps of at most maxStep, each new point lying on the
            // line from last toward current, with the final one landing on current; for example, a
            // gap of 0.12 with maxStep 0.05 gives 3 steps of 0.04.
            if (gap > maxStep) {
                int segments = (int) Math.ceil(gap / maxStep);
                double stepSize = gap / segments;
                for (int step = 0; step < segments; step++) {
                    result.add(pointBeyond(current, last, -stepSize * (step + 1)));
                }
            } else {
                result.add(current);
            }
        }
        return result;
    }

    // Resamples the path to the given number of points spaced evenly along its length.
    private static List<double[]> resample(List<double[]> points, int count) {
        // count must be at least 2. The loop adds count - 2 interior points, each one step of arc
        // length past the previous one, so together with the first and last points the result
        // holds exactly count points; for example, a straight 290-unit path with count 30 gets a
        // point every 10 units.
        double step = pathLength(points) / (count - 1);
        List<double[]> result = new ArrayList<>();
        result.add(points.get(0));

        double[] lastPoint = points.get(points.size() - 1);
        List<double[]> remaining = new ArrayList<>(points.subList(1, points.size()));

        for (int resampled = 0; resampled < count - 2; ) {
            double[] cursor = result.get(result.size() - 1);
            double accumulated = step;
            while (true) {
                if (remaining.isEmpty()) {
                    result.add(lastPoint);
                    break;
                }
                double span = distance(cursor, remaining.get(0));
                // Segments shorter than the remaining step are consumed whole; otherwise the new
                // point is placed accumulated units from the cursor along the current segment.
                if (span < accumulated) {
                    cursor = remaining.remove(0);
                    accumulated -= span;
                } else {
                    result.add(pointBeyond(cursor, remaining.get(0), accumulated - span));
                    break;
                }
            }
            resampled++;
        }
        result.add(lastPoint);
        return result;
    }

    // Resamples, centers on the mean point and scales by the endpoints' distance from the center.
    private static List<double[]> normalize(List<double[]> input) {
        List<double[]> points = resample(input, 30);

        double sumX = 0, sumY = 0;
        for (double[] point : points) {
            sumX += point[0];
            sumY += point[1];
        }
        double centerX = sumX / points.size();
        double centerY = sumY / points.size();

        List<double[]> shifted = new ArrayList<>(points.size());
        for (double[] point : points) {
            shifted.add(new double[]{point[0] - centerX, point[1] - centerY});
        }

        // The scale is the root mean square of the first and last points' distances from the
        // center. For example, a straight stroke from (0,0) to (10,0) has center (5,0) and scale
        // 5, so its ends map to (-1,0) and (1,0).
        double scale = Math.sqrt(
                (shifted.get(0)[0] * shifted.get(0)[0]
                        + shifted.get(0)[1] * shifted.get(0)[1]
                        + (shifted.get(shifted.size() - 1)[0] * shifted.get(shifted.size() - 1)[0]
                        + shifted.get(shifted.size() - 1)[1] * shifted.get(shifted.size() - 1)[1])) / 2);
        if (scale == 0) scale = 1;

        List<double[]> scaled = new ArrayList<>(shifted.size());
        for (double[] point : shifted) {
            scaled.add(new double[]{point[0] / scale, point[1] / scale});
        }

        // Denser vertices bring the discrete Fréchet distance closer to the distance between the
        // continuous curves.
        return interpolate(scaled, 0.05);
    }

    /**
     * Rotates about the origin, which after normalize is the stroke's mean point.
     */
    private static List<double[]> rotate(List<double[]> points, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        List<double[]> result = new ArrayList<>(points.size());
        for (double[] point : points) {
            result.add(new double[]{
                    point[0] * cos - point[1] * sin,
                    point[0] * sin + point[1] * cos,
            });
        }
        return result;
    }

    // Discrete Fréchet distance between two point sequences.
    private static double frechetDistance(List<double[]> a, List<double[]> b) {
        int lenA = a.size();
        int lenB = b.size();
        // table[i][j] holds the smallest achievable largest gap when both sequences are walked in
        // order up to a[i] and b[j], advancing one or both at each step; the cost is lenA × lenB.
        double[][] table = new double[lenA][lenB];
        for (int i = 0; i < lenA; i++) {
            for (int j = 0; j < lenB; j++) {
                double d = distance(a.get(i), b.get(j));
                if (i == 0 && j == 0) {
                    table[i][j] = d;
                } else if (i == 0) {
                    table[i][j] = Math.max(table[i][j - 1], d);
                } else if (j == 0) {
                    table[i][j] = Math.max(table[i - 1][j], d);
                } else {
                    table[i][j] = Math.max(
                            Math.min(Math.min(table[i - 1][j], table[i - 1][j - 1]), table[i][j - 1]), d);
                }
            }
        }
        return table[lenA - 1][lenB - 1];
    }

    /**
     * Each user point is compared only with reference vertices, not segments, so the average does
     * not depend on the order of the user points.
     */
    private static double averageMinDistance(List<double[]> user, double[][] reference) {
        double total = 0;
        for (double[] point : user) {
            double closest = Double.MAX_VALUE;
            for (double[] refPoint : reference) {
                closest = Math.min(closest, distance(point, refPoint));
            }
            total += closest;
        }
        return total / user.size();
    }

    private static double cosineSimilarity(double[] u, double[] v) {
        double magU = Math.hypot(u[0], u[1]);
        double magV = Math.hypot(v[0], v[1]);
        if (magU == 0 || magV == 0) return 0;
        return (u[0] * v[0] + u[1] * v[1]) / (magU * magV);
    }

    /**
     * Each user step takes its best cosine against any reference segment, and the test passes when
     * that average is positive; a straight stroke drawn backwards gives cosines near -1 and fails.
     */
    private static boolean hasConsistentDirection(List<double[]> user, double[][] reference) {
        double total = 0;
        int count = 0;
        for (int idx = 1; idx < user.size(); idx++) {
            double[] userStep = subtract(user.get(idx), user.get(idx - 1));
            double bestAlignment = -Double.MAX_VALUE;
            for (int refIdx = 1; refIdx < reference.length; refIdx++) {
                double[] refStep = subtract(reference[refIdx], reference[refIdx - 1]);
                bestAlignment = Math.max(bestAlignment, cosineSimilarity(refStep, userStep));
            }
            total += bestAlignment;
            count++;
        }
        return count > 0 && total / count > 0;
    }

    private static boolean endpointsClose(List<double[]> user, double[][] reference, double ratio) {
        double startGap = distance(reference[0], user.get(0));
        double endGap = distance(reference[reference.length - 1], user.get(user.size() - 1));
        double limit = ratio * CLOSE_THRESHOLD;
        return startGap <= limit && endGap <= limit;
    }

    private static boolean shapeMatches(List<double[]> user, List<double[]> reference, double ratio) {
        user = normalize(user);
        reference = normalize(reference);
        double best = Double.MAX_VALUE;
        for (double angle : ROTATION_ANGLES) {
            // The reference is turned by up to π/16 in either direction so that a slightly tilted
            // stroke can still pass; the 0.4 limit is in normalized units.
            best = Math.min(best, frechetDistance(user, rotate(reference, angle)));
        }
        return best <= ratio * 0.4;
    }

    private static boolean lengthMatches(List<double[]> user, double[][] reference, double ratio) {
        // Adding 25 to both lengths avoids a zero divisor and softens the ratio for short strokes.
        // With ratio 1 and a 300-unit reference, a 90-unit stroke gives 115 / 325 ≈ 0.354 and
        // passes, while 85 gives 110 / 325 ≈ 0.338 and fails.
        double scale = ratio * (pathLength(user) + 25) / (pathLength(toList(reference)) + 25);
        return scale >= LENGTH_MINIMUM_RATIO;
    }

    private static ShapeCandidate matchStroke(
            List<double[]> user,
            double[][] reference,
            int strokeIndex,
            double ratio,
            boolean lenient,
            boolean tryBackwards) {
        double avg = averageMinDistance(user, reference);
        // The allowance is halved when lenient is set or for any stroke after the first; with
        // ratio 1 that is 350 for stroke 0 and 175 otherwise.
        double maxAllowed = VALID_THRESHOLD * ratio * ((lenient || strokeIndex > 0) ? 0.5 : 1);
        boolean near = avg <= maxAllowed;
        if (!near) {
            return new ShapeCandidate(false, false, avg);
        }

        // The chain stops at the first failing test, so the costly shape comparison runs only
        // after the endpoint and direction tests pass.
        boolean matched = endpointsClose(user, reference, ratio)
                && hasConsistentDirection(user, reference)
                && shapeMatches(user, toList(reference), ratio)
                && lengthMatches(user, reference, ratio);

        // The retry passes tryBackwards as false, so reversal is tried at most once; a stroke that
        // fits only backwards is reported as not matched but reversed.
        if (tryBackwards && !matched) {
            List<double[]> reversed = new ArrayList<>(user);
            Collections.reverse(reversed);
            if (matchStroke(reversed, reference, strokeIndex, ratio, lenient, false).matched) {
                return new ShapeCandidate(false, true, avg);
            }
        }

        return new ShapeCandidate(matched, false, avg);
    }

    public enum StrokeProblem {
        INCOMPLETE, BACKWARDS, ORDER, UNKNOWN
    }

    public static final class MatchResult {
        public final boolean matched;
        public final boolean reversed;

        MatchResult(boolean matched, boolean reversed) {
            this.matched = matched;
            this.reversed = reversed;
        }
    }

    /**
     * index names the stroke whose start the drawing began at when problem is ORDER, and is -1
     * otherwise.
     */
    public static final class OrderResult {
        public final StrokeProblem problem;
        public final int index;

        OrderResult(StrokeProblem problem, int index) {
            this.problem = problem;
            this.index = index;
        }
    }

    public static MatchResult validateStroke(
            List<double[]> drawn,
            List<double[][]> references,
            int strokeIndex,
            boolean lenient) {
        // Only consecutive identical points are dropped; with fewer than two left, the stroke
        // fails with no reversed hint.
        drawn = removeDuplicates(drawn);
        if (drawn.size() < 2) {
            return new MatchResult(false, false);
        }

        double[][] expected = references.get(strokeIndex);
        ShapeCandidate result = matchStroke(drawn, expected, strokeIndex, 1, lenient, true);
        if (!result.matched) {
            return new MatchResult(false, result.reversed);
        }

        // A later stroke fitting better makes the match stricter.
        double bestOther = result.distance;
        // Only strokes after strokeIndex are compared, at full ratio and without the reversed
        // retry.
        for (int idx = strokeIndex + 1; idx < references.size(); idx++) {
            ShapeCandidate other = matchStroke(drawn, references.get(idx), idx, 1, lenient, false);
            if (other.matched && other.distance < bestOther) {
                bestOther = other.distance;
            }
        }

        if (bestOther < result.distance) {
            // Because bestOther is below result.distance, the factor lies between 0.3 and 0.6;
            // distances 100 and 60 give 0.6 × 160 / 200 = 0.48, which shrinks every limit inside
            // matchStroke.
            double scale = RETRY_DROP_FACTOR * (result.distance + bestOther) / (result.distance * 2);
            result = matchStroke(drawn, expected, strokeIndex, scale, lenient, true);
            return new MatchResult(result.matched, result.reversed);
        }
        return new MatchResult(true, false);
    }

    public static OrderResult diagnose(
            List<double[]> drawn,
            List<double[][]> shapes,
            int strokeIndex,
            boolean reversed) {
        if (drawn.isEmpty() || strokeIndex >= shapes.size()) {
            return new OrderResult(StrokeProblem.UNKNOWN, -1);
        }
        if (reversed) {
            return new OrderResult(StrokeProblem.BACKWARDS, -1);
        }

        double[][] expected = shapes.get(strokeIndex);
        double[] start = drawn.get(0);
        double[] end = drawn.get(drawn.size() - 1);
        boolean startsRight = distance(start, expected[0]) < ORDER_THRESHOLD;
        boolean endsRight = distance(end, expected[expected.length - 1]) < ORDER_THRESHOLD;
        // The ends must lie within 170 units of the reference ends.
        boolean tooShort = pathLength(drawn) < pathLength(toList(expected)) * RETRY_DROP_FACTOR;

        // Starting in the right place but ending elsewhere or stopping short counts as unfinished,
        // not as out of order.
        if (startsRight && (!endsRight || tooShort)) {
            return new OrderResult(StrokeProblem.INCOMPLETE, -1);
        }

        // Reports the first stroke, earlier or later, whose start lies within 170 units of where
        // the drawing began.
        for (int idx = 0; idx < shapes.size(); idx++) {
            if (idx == strokeIndex) continue;
            if (distance(start, shapes.get(idx)[0]) < ORDER_THRESHOLD) {
                return new OrderResult(StrokeProblem.ORDER, idx);
            }
        }
        return new OrderResult(StrokeProblem.UNKNOWN, -1);
    }

    /**
     * Only the array references are copied; the point arrays themselves are shared.
     */
    private static List<double[]> toList(double[][] array) {
        List<double[]> list = new ArrayList<>(array.length);
        Collections.addAll(list, array);
        return list;
    }

    private static List<double[]> removeDuplicates(List<double[]> points) {
        List<double[]> result = new ArrayList<>();
        for (double[] point : points) {
            if (result.isEmpty() || !samePoint(result.get(result.size() - 1), point)) {
                result.add(point);
            }
        }
        return result;
    }
}
