/*
 * Ring that animates a coloured arc from the top, clockwise, over a grey full circle to show a
 * normalised score. animateTo cancels any running animation, picks the arc colour from the score,
 * and animates progress from 0 to the score clamped to [0,1]. Each animation frame stores progress
 * and triggers onDraw, which sweeps progress times 360 degrees. The animator is cancelled on
 * detach.
 */
package llc.chinesepod.android.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ScoreRingView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ovalBounds = new RectF();

    /**
     * Current arc fraction in [0,1], written only by the animator's update listener and by the
     * reset in animateTo.
     */
    private float progress;
    private ValueAnimator animator;

    public ScoreRingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final float d = getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(10 * d);
        backgroundPaint.setColor(0xFFE2E0DC);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(10 * d);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFE1001E);
    }

    private void onAnimationValue(final ValueAnimator a) {
        progress = (float) a.getAnimatedValue();
        invalidate();
    }

    public void animateTo(final float normalizedScore) {
        if (animator != null) {
            animator.cancel();
        }
        // Thresholds use the unclamped score: 0.75 and above takes the first colour, 0.5 and above
        // the second, and anything lower the third, which matches the constructor default. A score
        // of 1.3 therefore takes the first colour and animates to 1.
        progressPaint.setColor(normalizedScore >= 0.75f ? 0xFF35C567 : normalizedScore >= 0.5f ? 0xFFB45309 : 0xFFE1001E);
        // Clears the arc right away so it grows from zero during the 150 ms start delay instead of
        // showing the old value.
        progress = 0;
        animator = ValueAnimator.ofFloat(0, Math.max(0, Math.min(1, normalizedScore)));
        animator.setDuration(1400);
        animator.setStartDelay(150);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> onAnimationValue(a));
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // Insets the oval by half the stroke plus 2 px so the stroke is not clipped; at density 2
        // the stroke is 20 px and the inset is 12 px.
        final float dr = backgroundPaint.getStrokeWidth() / 2 + 2;

        ovalBounds.set(dr, dr, getWidth() - dr, getHeight() - dr);
        canvas.drawOval(ovalBounds, backgroundPaint);
        if (progress > 0) {
            canvas.drawArc(ovalBounds, -90, progress * 360, false, progressPaint);
        }
    }
}
