/*
 * Small badge that draws a blinking play triangle while playing and two static pause bars
 * otherwise. A self-rescheduling Runnable invalidates the view on 400 ms boundaries of uptime.
 * onDraw derives its colour phase from the same clock, so each tick flips the colours.
 * updateAnimationState starts or stops that ticker from the playing flag and visibility, and the
 * attach, visibility and setPlaying hooks all call it. Mode 1 adds contrasting outlines to the
 * shapes.
 */
package llc.chinesepod.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class PlayBadgeView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();
    /**
     * Mode 1 draws a stroke around each shape and uses semi-transparent colours; any other value
     * draws fill only.
     */
    private int mode = 0;

    private boolean playing = true;
    /**
     * Tracks whether the ticker chain is currently scheduled, so updateAnimationState can skip
     * redundant starts and stops.
     */
    private boolean animating;

    private final Runnable animationTicker = new Runnable() {

        @Override
        public void run() {
            if (!animating) {
                return;
            }
            invalidate();
            long now = SystemClock.uptimeMillis();
            // The delay lands the next tick on the next multiple of 400 ms; for example, at uptime
            // 1030 the delay is 370, so the next tick runs at 1400.
            postDelayed(this, 400 - now % 400);
        }
    };

    public PlayBadgeView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void updateAnimationState() {
        // isShown() also requires every ancestor to be visible and the view to be attached, so a
        // hidden parent stops the blinking.
        boolean shouldAnimate = playing && isShown() && getVisibility() == View.VISIBLE;
        if (shouldAnimate == animating) {
            return;
        }
        animating = shouldAnimate;
        // Clearing pending callbacks before posting keeps at most one ticker chain alive.
        removeCallbacks(animationTicker);
        if (shouldAnimate) {
            post(animationTicker);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the flag along with the callbacks so that a later attach re-evaluates the state
        // and restarts the ticker.
        animating = false;
        removeCallbacks(animationTicker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float side = Math.min(width, height);
        float cx = width / 2;
        float cy = height / 2;
        // True for even 400 ms periods of uptime; this is the same boundary the ticker aligns to,
        // so each redraw flips the colours.
        boolean alpha = SystemClock.uptimeMillis() / 400 % 2 == 0;

        if (playing) {
            if (mode == 1) {
                fillPaint.setColor(alpha ? 0x80FFFFFF : 0x80000000);
            } else {
                fillPaint.setColor(alpha ? 0xB3FFFFFF : 0x66FFFFFF);
            }
            // The triangle is sized from the shorter side; for side 100, length is 42, the back
            // edge sits at cx-31.5 from cy-42 to cy+42, and the tip is at cx+39.9.
            float length = side * 0.42f;
            trianglePath.reset();
            trianglePath.moveTo(cx - length * 0.75f, cy - length);
            trianglePath.lineTo(cx + length * 0.95f, cy);
            trianglePath.lineTo(cx - length * 0.75f, cy + length);
            trianglePath.close();

            if (mode == 1) {
                strokePaint.setColor(alpha ? 0x80000000 : 0x80FFFFFF);
                strokePaint.setStrokeWidth(side * 0.05f);
                // The stroke is drawn before the fill, so the fill covers the inner half of the
                // outline.
                canvas.drawPath(trianglePath, strokePaint);
            }
            canvas.drawPath(trianglePath, fillPaint);
        } else {
            fillPaint.setColor(Color.WHITE);
            // For side 100, each bar is 22 wide and 70 tall with a gap of 14, so the pair spans 58
            // centred on cx.
            float barWidth = side * 0.22f;
            float barHeight = side * 0.70f;
            float gap = side * 0.14f;
            if (mode == 1) {
                strokePaint.setColor(0xB3000000);
                strokePaint.setStrokeWidth(side * 0.06f);
                canvas.drawRect(cx - gap / 2 - barWidth, cy - barHeight / 2, cx - gap / 2,
                        cy + barHeight / 2, strokePaint);
                canvas.drawRect(cx + gap / 2, cy - barHeight / 2, cx + gap / 2 + barWidth,
                        cy + barHeight / 2, strokePaint);
            }
            canvas.drawRect(cx - gap / 2 - barWidth, cy - barHeight / 2, cx - gap / 2,
                    cy + barHeight / 2, fillPaint);
            canvas.drawRect(cx + gap / 2, cy - barHeight / 2, cx + gap / 2 + barWidth,
                    cy + barHeight / 2, fillPaint);
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        // Redraws immediately so the pause bars appear even though no ticker runs while paused.
        invalidate();
        updateAnimationState();
    }

    public PlayBadgeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
}
