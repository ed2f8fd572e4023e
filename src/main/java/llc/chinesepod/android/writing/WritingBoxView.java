/*
 * Draws one square practice box and checks each stroke the learner writes against a character's
 * stroke data, one stroke at a time. setCharacter loads the data and resets progress. Touch events
 * collect finger points twice: as an on-screen Path, and through the inverse matrix as points in
 * stroke-data coordinates. On lift, checkStroke asks StrokeMatcher to accept or reject the stroke
 * for index nextStroke; the outcome updates progress, mistakes and message, and reaches the
 * Listener. onDraw renders this state and keeps requesting frames while any timed effect is still
 * running.
 */
package llc.chinesepod.android.writing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One writing box: a guide grid, a pulsing hint of the next stroke, the
 * learner's own ink, and a check of each drawn stroke against the character's
 * stroke order.
 */
public class WritingBoxView extends View {

    /** Callbacks for the controller. All run on the UI thread. */
    public interface Listener {
        /**
         * strokeIndex is nextStroke after the increment, so it equals the number of strokes
         * accepted so far; the last stroke calls onCharacterComplete instead of this.
         */
        void onStrokeAccepted(WritingBoxView box, int strokeIndex, int count);
        /**
         * Here strokeIndex is the stroke that was expected, which the rejection leaves unchanged.
         */
        void onStrokeRejected(WritingBoxView box, int strokeIndex, int count,
                              StrokeMatcher.OrderResult result);
        void onCharacterComplete(WritingBoxView box);
    }

    /**
     * Shared by several drawing steps, each of which sets style, color and alpha before use;
     * drawHint restores fill style and zero width afterwards so later fills are not stroked.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint medianPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint userPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Maps stroke-data coordinates to view pixels, while inverse maps touch points back; both are
     * set up in onSizeChanged.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final RectF grid = new RectF();

    private final float density;

    private WritingSample.CharData charData;
    private String character = "";
    private boolean hintsOn = true;
    private boolean active;
    private boolean complete;
    /**
     * Index of the next stroke to write; it equals the stroke count once the character is
     * complete.
     */
    private int nextStroke;
    private int mistakes;
    /**
     * Uptime at which each stroke was accepted, one slot per stroke; 0 means the stroke draws at
     * full strength with no fade-in.
     */
    private long[] strokeTimes = new long[0];

    private boolean drawing;
    /**
     * These are SystemClock uptime values; mistakeTime and completeTime use 0 for no pending
     * effect.
     */
    private long lastLiftTime;
    private long hintStartTime;
    private long mistakeTime;
    private long completeTime;
    private final Path userPath = new Path();
    /**
     * Touch points in stroke-data coordinates, fed to StrokeMatcher; userPath holds the same
     * gesture in view pixels for drawing.
     */
    private final List<double[]> userPoints = new ArrayList<>();

    private String message = "";
    private Listener listener;
    private boolean animationsEnabled = true;

    public WritingBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;

        medianPaint.setStyle(Paint.Style.STROKE);

        userPaint.setStyle(Paint.Style.STROKE);
        userPaint.setStrokeCap(Paint.Cap.ROUND);
        userPaint.setStrokeJoin(Paint.Join.ROUND);
        userPaint.setColor(0xFF1B1B1B);

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);

        glyphPaint.setColor(0xFF6C757D);
        glyphPaint.setTypeface(Typeface.SERIF);
        glyphPaint.setTextAlign(Paint.Align.CENTER);

        // Before API 26 there is no system setting to query, so animations count as on; from then
        // on the system animator setting decides whether hints pulse and the box shakes.
        animationsEnabled = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                || android.animation.ValueAnimator.areAnimatorsEnabled();

        setFocusable(true);
    }

    public boolean hasCharacter() {
        return charData != null;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Shows the character as finished without the learner writing it: all strokes draw at once
     * because their strokeTimes stay 0, and there is no completion flash and no listener call.
     */
    public void markComplete() {
        complete = true;
        nextStroke = getStrokeCount();
        message = "✓";
        invalidate();
    }

    public String getCharacter() {
        return character;
    }

    public int getMistakes() {
        return mistakes;
    }

    public int getNextStroke() {
        return nextStroke;
    }

    public int getStrokeCount() {
        return charData != null ? charData.strokes.size() : 0;
    }

    public void setCharacter(String hanzi, WritingSample.CharData data) {
        character = hanzi;
        charData = data;
        nextStroke = 0;
        mistakes = 0;
        complete = false;
        drawing = false;
        userPoints.clear();
        userPath.reset();
        mistakeTime = 0;
        completeTime = 0;
        // One timestamp slot per stroke, so checkStroke can record acceptance by index; with no
        // data the array is empty.
        strokeTimes = new long[data != null ? data.strokes.size() : 0];
        // With null data, onDraw shows this message pill and the plain glyph instead of strokes,
        // because it shows the pill whenever charData is null.
        message = data == null ? "no stroke data" : "";
        hintStartTime = SystemClock.uptimeMillis();
        setContentDescription(hanzi);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Makes the view square from the width, shrunk to the height only when the parent gives a
        // real height limit.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, height);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example for w = h = 1000 at density 2: pad is 10 and side is 980, so the grid spans 10
        // to 990 on both axes.
        float pad = 5 * density;
        float side = Math.min(w, h) - pad * 2;
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        grid.set(left, top, left + side, top + side);

        // Stroke data coordinates (0..1024, y up) into the grid, a little padding inside.
        float inset = side * 0.07f;
        // Continuing the example, inset is 68.6 and scale is about 0.823, so the 1024-unit data
        // square fills the grid minus the inset on each side.
        float scale = (side - inset * 2) / 1024f;
        // The negative y scale flips data y (up) into screen y (down); with the translation, data
        // y = 900 lands at top + inset, and y = 0 lands 900 × scale below that.
        drawMatrix.setScale(scale, -scale);
        drawMatrix.postTranslate(left + inset, top + inset + 900f * scale);
        // Kept in step with drawMatrix so that addPoint maps touches into the same space as the
        // medians.
        drawMatrix.invert(inverse);

        // Ink width follows the box size, with an 8-pixel floor.
        userPaint.setStrokeWidth(Math.max(8f, side * 0.045f));
        glyphPaint.setTextSize(side * 0.6f);
    }

    // ---- Drawing --------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The red state lasts 650 ms after a rejected stroke.
        boolean shaking = mistakeTime > 0 && now - mistakeTime < 650;
        // The red state has to clear on its own, so it keeps frames coming until it ends.
        boolean animating = shaking;

        // Ring color is red while shaking, the complete color once finished, red again while
        // active, and none otherwise; a zero ring skips the glow and uses the default frame color.
        int ring = shaking ? 0xFFDF001E
                : complete ? 0xFF35C567 : active ? 0xFFDF001E : 0;
        float radius = 12 * density;

        if (ring != 0 && !shaking) {
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(ring);
            // setColor resets alpha, so the glow's faint alpha has to be set after the color.
            strokePaint.setAlpha(complete ? 36 : 31);
            RectF glow = new RectF(grid);
            glow.inset(-4 * density, -4 * density);
            canvas.drawRoundRect(glow, radius + 4 * density, radius + 4 * density, strokePaint);
        }

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(shaking ? 0xFFFFE3E6 : 0xFFFFF8F8);
        canvas.drawRoundRect(grid, radius, radius, strokePaint);

        medianPaint.setStrokeWidth(Math.max(1f, density * 0.6f));
        medianPaint.setColor(0xFFF1D5D8);
        canvas.drawLine(grid.left, grid.top, grid.right, grid.bottom, medianPaint);
        canvas.drawLine(grid.right, grid.top, grid.left, grid.bottom, medianPaint);
        medianPaint.setColor(0xFFE4C3C7);
        canvas.drawLine(grid.centerX(), grid.top, grid.centerX(), grid.bottom, medianPaint);
        canvas.drawLine(grid.left, grid.centerY(), grid.right, grid.centerY(), medianPaint);

        medianPaint.setStrokeWidth(2 * density);
        medianPaint.setColor(ring != 0 ? ring : 0xFFE9B5BB);
        RectF frame = new RectF(grid);
        frame.inset(density, density);
        canvas.drawRoundRect(frame, radius, radius, medianPaint);

        if (charData == null) {
            // No stroke data for this character: show the glyph instead.
            Paint.FontMetrics fm = glyphPaint.getFontMetrics();
            canvas.drawText(character, grid.centerX(),
                    grid.centerY() - (fm.ascent + fm.descent) / 2f, glyphPaint);
        } else {
            canvas.save();
            // From here on, paths and stroke widths are in stroke-data units, not pixels.
            canvas.concat(drawMatrix);

            strokePaint.setStyle(Paint.Style.FILL);
            int count = charData.strokes.size();
            for (int i = 0; i < count; i++) {
                Path path = charData.strokes.get(i);
                strokePaint.setColor(0xFFCFD5DD);
                canvas.drawPath(path, strokePaint);

                // Accepted strokes are drawn over the grey outline and fade in over 220 ms from
                // their accept time; for example, 110 ms after acceptance the alpha is 128.
                if (i < nextStroke) {
                    float progress = 1f;
                    if (strokeTimes[i] > 0 && now - strokeTimes[i] < 220) {
                        progress = (now - strokeTimes[i]) / 220f;
                        animating = true;
                    }
                    strokePaint.setColor(0xFF1B1B1B);
                    strokePaint.setAlpha(Math.round(progress * 255));
                    canvas.drawPath(path, strokePaint);
                }
            }

            // Completion flash: alpha follows sin(t·π) over 900 ms, rising from 0 to full at 450
            // ms and falling back to 0.
            if (completeTime > 0 && now - completeTime < 900) {
                float t = (now - completeTime) / 900f;
                strokePaint.setColor(0xFF2487C1);
                strokePaint.setAlpha(Math.round((float) Math.sin(t * Math.PI) * 255));
                for (Path path : charData.strokes) {
                    canvas.drawPath(path, strokePaint);
                }
                animating = true;
            }

            // Hint for the next stroke; it grows bolder after a few seconds
            // without progress.
            if (hintsOn && active && !complete && nextStroke < count) {
                drawHint(canvas, charData.strokes.get(nextStroke), now);
                animating = true;
            }

            canvas.restore();
        }

        // The learner's ink is drawn in view pixels after restore. Once lifted it fades out over
        // 250 ms, and the path is then reset, which also ends this block on later frames.
        if (!userPath.isEmpty()) {
            float alpha = 1f;
            if (!drawing) {
                alpha = 1f - (now - lastLiftTime) / 250f;
                if (alpha <= 0f) {
                    userPath.reset();
                    alpha = 0f;
                } else {
                    animating = true;
                }
            }
            if (alpha > 0f) {
                userPaint.setAlpha(Math.round(alpha * 255));
                canvas.drawPath(userPath, userPaint);
            }
        }

        // The pill shows only while the red state lasts, after completion, or when there is no
        // data, so a rejection message vanishes with the red state even though message keeps its
        // text.
        if (!message.isEmpty() && (shaking || complete || charData == null)) {
            float textWidth = textPaint.measureText(message);
            float padding = 14 * density;
            float height = 32 * density;
            float cx = grid.centerX();
            float cy = grid.top + grid.height() * 0.08f;
            RectF pill = new RectF(cx - textWidth / 2f - padding, cy,
                    cx + textWidth / 2f + padding, cy + height);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(complete ? 0xFF35C567 : 0xFFDF001E);
            canvas.drawRoundRect(pill, height / 2f, height / 2f, strokePaint);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(message, cx, pill.centerY() - (fm.ascent + fm.descent) / 2f, textPaint);
        }

        // Any timed effect still in progress asks for another frame; when none remain, drawing
        // stops until something invalidates.
        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    private void drawHint(Canvas canvas, Path stroke, long now) {
        // Idle time counts from the last accepted stroke or from setCharacter, setActive or
        // setHintsOn; after 3 s the hint switches to the bolder flourish.
        long idle = now - hintStartTime;
        boolean flourish = idle >= 3000;

        float alpha;
        float width;
        if (!animationsEnabled) {
            // No animations: just a steady ghost, no pulsing.
            alpha = flourish ? 0.70f : 0.16f;
            // These widths are in stroke-data units because the canvas already carries drawMatrix.
            width = flourish ? 40f : 0f;
        } else {
            long period = flourish ? 1400 : 2200;
            long t = flourish ? idle - 3000 : idle;
            // pulse runs 0 → 1 → 0 over each period. Example in ghost mode: idle 1100 ms with
            // period 2200 gives phase 0.5, pulse 1, alpha 0.22 and width 18. The flourish is
            // measured from the 3 s mark, so it starts at pulse 0.
            float phase = (t % period) / (float) period;
            float pulse = (float) (1 - Math.cos(phase * Math.PI * 2)) / 2f;
            // Faint pulsing ghost at first, then a fat pulsing flourish once
            // the learner has paused for a few seconds.
            alpha = flourish ? 0.50f + 0.45f * pulse : 0.12f + 0.10f * pulse;
            width = flourish ? 70f * pulse : 18f * pulse;
        }

        strokePaint.setColor(0xFFDF001E);
        strokePaint.setAlpha(Math.round(alpha * 255));
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(width);
        canvas.drawPath(stroke, strokePaint);
        // Fill style and zero width are restored because strokePaint is shared with later drawing.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeWidth(0f);
    }

    // ---- Touch ----------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no data, a finished character or an inactive box, no ink is taken. An inactive box
        // consumes the whole gesture and clicks on lift, while an active one only claims the down
        // event.
        if (charData == null || complete || !active) {
            if (event.getAction() == MotionEvent.ACTION_UP && !active) {
                performClick();
            }
            return !active || event.getAction() == MotionEvent.ACTION_DOWN;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture mid-stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                drawing = true;
                userPoints.clear();
                userPath.reset();
                // The path and the point list restart together for each new stroke.
                userPath.moveTo(x, y);
                addPoint(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!drawing) return false;
                // Batched historical samples are added first, so fast strokes keep every point, in
                // order.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    userPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                userPath.lineTo(x, y);
                addPoint(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // Ignores up events for a gesture whose down was not taken for drawing.
                if (!drawing) return false;
                drawing = false;
                lastLiftTime = SystemClock.uptimeMillis();
                checkStroke();
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // A cancelled gesture is dropped without a check and without counting a mistake.
                userPoints.clear();
                userPath.reset();
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void addPoint(float sx, float sy) {
        // Converts a pixel position to stroke-data coordinates through inverse before storing it.
        float[] p = new float[]{sx, sy};
        inverse.mapPoints(p);
        userPoints.add(new double[]{p[0], p[1]});
    }

    private void checkStroke() {
        if (charData == null) return;
        // Very short paths, measured in data units, count as taps: the ink is cleared and no
        // mistake is recorded.
        if (StrokeMatcher.pathLength(userPoints) < 12) {
            userPath.reset();
            return;
        }
        int count = charData.strokes.size();
        StrokeMatcher.MatchResult match = StrokeMatcher.validateStroke(
                userPoints, charData.medians, nextStroke, true);
        if (match.matched) {
            // The time is recorded at the old index before the increment, so onDraw fades in the
            // right stroke.
            strokeTimes[nextStroke] = SystemClock.uptimeMillis();
            nextStroke++;
            // Restarting the hint timer drops the next hint back to the faint ghost.
            hintStartTime = SystemClock.uptimeMillis();
            if (nextStroke >= count) {
                complete = true;
                completeTime = SystemClock.uptimeMillis();
                message = "✓";
                if (listener != null) listener.onCharacterComplete(this);
            } else if (listener != null) {
                listener.onStrokeAccepted(this, nextStroke, count);
            }
        } else {
            // A rejection leaves nextStroke as it is; diagnose gets the reversed flag from the
            // match to choose a message.
            mistakes++;
            StrokeMatcher.OrderResult order = StrokeMatcher.diagnose(
                    userPoints, charData.medians, nextStroke, match.reversed);
            message = messageFor(order);
            mistakeTime = SystemClock.uptimeMillis();
            shake();
            if (listener != null) listener.onStrokeRejected(this, nextStroke, count, order);
        }
    }

    private static String messageFor(StrokeMatcher.OrderResult result) {
        switch (result.problem) {
            case INCOMPLETE: return "✗ incomplete stroke";
            case BACKWARDS: return "✗ backwards";
            case ORDER: return "✗ not that stroke";
            default: return "✗ try again";
        }
    }

    private void shake() {
        // With animations off the box stays still, but the red state still shows through onDraw.
        if (!animationsEnabled) return;
        float a = density;
        // Keyframes are in density-scaled pixels, swinging up to 7 dp either side over 500 ms and
        // ending at 0.
        android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(
                this, "translationX", 0f, -2 * a, 4 * a, -7 * a, 7 * a, -7 * a, 7 * a, -7 * a, 4 * a, -2 * a, 0f);
        animator.setDuration(500);
        animator.start();
    }

    public void setActive(boolean value) {
        // Restarts the hint idle timer only when the state actually changes, so repeated calls
        // don't postpone the flourish.
        if (active != value) {
            hintStartTime = SystemClock.uptimeMillis();
        }
        active = value;
        invalidate();
    }

    public void setHintsOn(boolean value) {
        hintsOn = value;
        // Always restarts the idle timer, so the hint begins faint after being toggled.
        hintStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setListener(Listener value) {
        listener = value;
    }
}
