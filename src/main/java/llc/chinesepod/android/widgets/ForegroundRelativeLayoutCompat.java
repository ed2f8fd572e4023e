/*
 * Keeps one foreground Drawable and paints it over the layout after the normal draw. The
 * constructor reads it from the styled attributes, and setForeground attaches it: it sets the
 * bounds and callback, syncs the state and turns drawing on. The size, state, hotspot and
 * jump-to-state overrides forward each change to the drawable, and verifyDrawable lets its
 * invalidations redraw the view.
 */
package llc.chinesepod.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import llc.chinesepod.android.R;

/**
 * This class adds backwards compatibility for foreground to RelativeLayout.
 */
@SuppressWarnings({"JavadocReference", "unused"})
public class ForegroundRelativeLayoutCompat extends RelativeLayout {

    private Drawable foreground;

    public ForegroundRelativeLayoutCompat(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray array = context.obtainStyledAttributes(
                attributeSet, R.styleable.ForegroundView);

        // Reads the first entry of the ForegroundView styleable, and only a non-null drawable is
        // applied.
        Drawable foreground = array.getDrawable(0);

        if (foreground != null) {
            setForeground(foreground);
        }

        array.recycle();

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above the outline follows the view bounds, which shadows and outline
            // clipping use.
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw puts the foreground over the background and the children.
        super.draw(canvas);

        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged (float x, float y) {
        super.drawableHotspotChanged(x, y);

        // Hotspots are only supported from API 21, so this moves the ripple origin to the touch
        // point only there.
        if (foreground != null && Build.VERSION.SDK_INT >= 21) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        if (foreground != null) {
            // setForeground sizes the drawable from getWidth and getHeight, which can be 0 before
            // layout, so the bounds are reset here.
            foreground.setBounds(0, 0, width, height);
        }
    }

    @Override
    public void setForeground(Drawable foreground) {
        // Setting the same drawable again does nothing. A replaced drawable loses its callback and
        // scheduled actions, so it stops invalidating this view.
        if (this.foreground != foreground) {
            if (this.foreground != null) {
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }

            this.foreground = foreground;

            if (foreground != null) {
                foreground.setBounds(0, 0, getWidth(), getHeight());

                // Turns drawing on so the draw override runs for the foreground; a null foreground
                // turns it off again.
                setWillNotDraw(false);
                this.foreground.setCallback(this);

                if (this.foreground.isStateful()) {
                    this.foreground.setState(getDrawableState());
                }
            }

            else {
                setWillNotDraw(true);
            }

            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // The drawable's invalidate and schedule requests only take effect for drawables this
        // check accepts.
        return super.verifyDrawable(drawable) || drawable == foreground;
    }
}
