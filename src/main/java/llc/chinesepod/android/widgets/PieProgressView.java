package llc.chinesepod.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress indicator. Total progress value can range [0;1]
 * This progress will appear as a circular sector growing clockwise.
 * <p>
 * If progress isn't set, total progress is assumed to be infinite.
 * In this case a clock-like hand will rotate unvaryingly.
 */
public class PieProgressView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float progress = -1;
    private float startAngle;

    public PieProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setColor(Color.WHITE);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The sector is drawn in a centered square. For a 100x60 view the radius is 29, which
        // keeps the edge one pixel inside the shorter side.
        float width = getWidth();
        float height = getHeight();
        float radius = Math.min(width, height) / 2.f - 1;
        // Zero or negative space, such as before layout, draws nothing.
        if (radius <= 0) {
            return;
        }

        float cx = width / 2;
        float cy = height / 2;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        // A progress of 0 is also shown as the endless spinner, not as an empty pie.
        if (progress <= 0) {
            float sweep = 90;
            // Subtracting 90 moves angle 0 to twelve o'clock. The quarter sector advances 5
            // degrees per frame.
            canvas.drawArc(arcBounds, startAngle - 90, sweep, true, arcPaint);
            startAngle = (startAngle + 5) % 360;
            // Frames are requested only while visible, so a hidden view stops animating.
            if (getVisibility() == View.VISIBLE) {
                postInvalidateOnAnimation();
            }
        } else {
            canvas.drawArc(arcBounds, -90, progress * 360, true, arcPaint);
        }
    }

    public void setColor(int color) {
        backgroundPaint.setColor(color);
        // The background is about 30% opaque (77/255) and the arc about 60% (153/255).
        backgroundPaint.setAlpha(77);
        arcPaint.setColor(color);
        arcPaint.setAlpha(153);
        invalidate();
    }

    /**
     * @param value value equal or below zero will set total progress to infinity.
     */
    public void setProgress(float value) {
        // Negatives collapse to -1 and values above 1 clamp to 1. An unchanged value skips the
        // redraw.
        value = (value < 0) ? -1 : Math.min(1, value);
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
    }
}
